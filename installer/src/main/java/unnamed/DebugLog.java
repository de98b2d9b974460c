package unnamed;

/**
 * Debug output to the error stream, on when the system property lax.debug is "true".
 */
public class DebugLog {

    public static boolean isVerbose() {
        return Boolean.getBoolean("lax.debug");
    }

    public static void log(String message) {
        if (isVerbose()) {
            System.err.println(message);
        }
    }
}
