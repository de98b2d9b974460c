package unnamed;

import java.io.File;

/**
 * A file the installer writes.
 */
public class InstallFile extends File {

    public InstallFile(String path) {
        super(path);
    }

    public static String pathOf(File file) {
        return file.getAbsolutePath();
    }

    /**
     * Called once a file has been written in full. A file written in one piece needs no further
     * step on this platform.
     */
    public static void finishInstall(File file) {
    }
}
