/*
 * Sets POSIX permissions and group owners on installed paths through java.nio, on one path or down
 * a folder tree. Callers share the single instance from getInstance. Both setPermissions and the
 * PERMISSIONS kind of setAttributes end in setUnixPermissions, which turns the mode into a
 * permission set with toPermissions.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Set;

/**
 * Sets Unix modes and group owners on installed files. A mode is octal ("755") or symbolic
 * ("rwxr-xr-x").
 */
public class PermissionManager {

    /** Attribute kinds for setAttributes. */
    public static final int PERMISSIONS = 0;
    public static final int GROUP = 1;

    /**
     * Created when the class loads, and getInstance returns this same object on every call.
     */
    private static final PermissionManager instance = new PermissionManager();

    public static PermissionManager getInstance() {
        return instance;
    }

    /**
     * Sets the mode on the path, and with recursive on everything below it. With ignoreErrors a
     * failure is only logged.
     */
    public void setUnixPermissions(String path, String mode, boolean recursive, boolean ignoreErrors) throws IOException {
        try {
            Files.setPosixFilePermissions(Paths.get(path), toPermissions(mode));
            // listFiles gives null for a plain file, which ends the descent; each child recurses
            // with recursive true, so files and folders below all get the same mode.
            File[] children = recursive ? new File(path).listFiles() : null;
            if (children != null) {
                for (File child : children) {
                    setUnixPermissions(child.getPath(), mode, true, ignoreErrors);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Covers I/O errors and runtime ones such as a bad symbolic mode. Without ignoreErrors
            // the first failure stops the walk; with it the path is logged and its siblings are
            // still handled.
            if (!ignoreErrors) {
                throw e;
            }
            DebugLog.log("Permissions " + mode + " not set on " + path + ": " + e);
        }
    }

    public void setPermissions(String path, String mode) throws IOException {
        setUnixPermissions(path, mode, false, false);
    }

    /** Sets each attribute kind (PERMISSIONS, GROUP) to the value at the same index. */
    public void setAttributes(String path, int[] kinds, String[] values) throws IOException {
        Path file = Paths.get(path);
        // values is read at the same index as kinds, so it must be at least as long; any other
        // kind is skipped.
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == PERMISSIONS) {
                setPermissions(path, values[i]);
            } else if (kinds[i] == GROUP) {
                GroupPrincipal group = file.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByGroupName(values[i]);
                Files.getFileAttributeView(file, PosixFileAttributeView.class).setGroup(group);
            }
        }
    }

    private static Set<PosixFilePermission> toPermissions(String mode) {
        mode = mode.trim();
        // Anything but octal digits goes to fromString, which needs the nine-character rwx form.
        if (!mode.matches("[0-7]+")) {
            return PosixFilePermissions.fromString(mode);
        }
        int bits = Integer.parseInt(mode, 8);
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values();
        // values() runs owner, group, others, each read, write, execute, matching masks 0400 down
        // to 01. For "750", bits 0750 give rwxr-x---; bits above the low nine are not read.
        for (int i = 0; i < all.length; i++) {
            if ((bits & (0400 >> i)) != 0) {
                permissions.add(all[i]);
            }
        }
        return permissions;
    }
}
