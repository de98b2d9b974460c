package unnamed;

/**
 * Windows special-folder look-up by folder number. The native look-up is not available on this
 * runtime, so no path is known and callers take their own fallback.
 */
public class WindowsFolders {

    public static String getFolderPath(int folder) {
        return null;
    }
}
