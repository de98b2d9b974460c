package com.zerog.ia.installer.util;

import java.io.File;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;

public class InstallerUtil {

    /** The entry's modification time in milliseconds, or -1 when it has none. */
    public static long getEntryTime(ZipEntry entry) {
        FileTime time = entry.getLastModifiedTime();
        return time == null ? -1 : time.toMillis();
    }

    /** A time stored as milliseconds since the epoch, or -1 when there is none or it is not a number. */
    public static long parseTimestamp(String timestamp) {
        try {
            return timestamp == null ? -1 : Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Sets the file's modification time; a negative time leaves it unchanged. */
    public static boolean setTimestamp(File file, long time) {
        return time >= 0 && file.setLastModified(time);
    }
}
