package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * What the launcher hands the installer: its properties file, named by the system property
 * lax.properties.file, loaded once.
 */
public class LaunchEnvironment {

    private static Properties laxProperties;
    private static boolean loaded;

    /** The launcher's properties, or null when none were loaded. */
    public static synchronized Properties getLaxProperties() {
        if (!loaded) {
            loaded = true;
            String file = System.getProperty("lax.properties.file");
            if (file != null && !file.isEmpty()) {
                try (InputStream in = new FileInputStream(file)) {
                    Properties properties = new Properties();
                    properties.load(in);
                    laxProperties = properties;
                } catch (IOException e) {
                    System.err.println("Launcher properties not loaded: " + e);
                }
            }
        }
        return laxProperties;
    }

    /** The install mode given by the launcher property lax.install.mode, 0 when none is given. */
    public static int getInstallMode() {
        Properties properties = getLaxProperties();
        String mode = properties == null ? null : properties.getProperty("lax.install.mode");
        try {
            return mode == null ? 0 : Integer.parseInt(mode.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
