package unnamed;

import com.zerog.util.expanders.ExpandListener;

import java.io.File;
import java.io.IOException;

/**
 * The expand listener that applies the permissions an archive's entries carry.
 */
public class PermissionHandler implements ExpandListener {

    /**
     * Sets the mode on a file, or with isFile false on a folder and everything below it.
     */
    public void handlePermissionedEntry(String path, String permission, boolean isFile) throws IOException {
        PermissionManager.getInstance().setUnixPermissions(path, permission, !isFile, false);
    }

    /** Logs a written path when the flags ask for its kind, and an existing one only with logExisting. */
    @Override
    public void writeFilePathToInstallerLog(String path, boolean isDirectory, boolean logFiles, boolean logDirectories, boolean logExisting) {
        if ((isDirectory ? logDirectories : logFiles) && (logExisting || isDirectory || !new File(path).exists())) {
            DebugLog.log("Installed: " + path);
        }
    }

    @Override
    public void bytesWritten(BytesWrittenEvent event) {
    }
}
