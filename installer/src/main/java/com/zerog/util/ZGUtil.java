package com.zerog.util;

import java.util.Enumeration;

/**
 * Platform flags and small path, property and zip helpers shared by the installer code.
 */
public class ZGUtil {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static final boolean WIN32 = OS_NAME.startsWith("windows");

    /** Classic Mac OS, before OS X. */
    public static final boolean MACOS = OS_NAME.startsWith("mac") && !OS_NAME.contains("x");

    public static final boolean MACOSX = OS_NAME.startsWith("mac") && OS_NAME.contains("x");

    /** Every platform that is neither Windows nor classic Mac OS, Mac OS X included. */
    public static final boolean UNIX = !WIN32 && !MACOS;

    /**
     * Returns the value of the first system property whose name equals the given one, case
     * ignored, or null.
     */
    public static String systemGetPropertyNoCase(String name) {
        Enumeration names = System.getProperties().propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            if (key.equalsIgnoreCase(name)) {
                return System.getProperty(key);
            }
        }
        return null;
    }

    /** Collapses each run of '/' or of '\' to one, keeping a leading "\\" of a UNC path. */
    public static String removeDoubleSlashes(String path) {
        if (path == null) {
            return null;
        }
        String unc = path.startsWith("\\\\") ? "\\" : "";
        return unc + path.replaceAll("([/\\\\])\\1+", "$1");
    }

    /** Drops trailing '/' and '\' characters, but never the last character of the path. */
    public static String removeTrailingSlashes(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        while (end > 1 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\')) {
            end--;
        }
        return path.substring(0, end);
    }

    /**
     * Returns the data of the extra block that starts a zip entry's extra field (2-byte header id,
     * 2-byte little-endian length, data), or null when there is none.
     */
    public static byte[] getExtraField(byte[] extra) {
        if (extra == null || extra.length < 4) {
            return null;
        }
        int length = (extra[2] & 0xff) | (extra[3] & 0xff) << 8;
        byte[] data = new byte[Math.min(length, extra.length - 4)];
        System.arraycopy(extra, 4, data, 0, data.length);
        return data;
    }

    public static String getUnixAdminGroupName() {
        return MACOSX ? "admin" : "root";
    }

    /** True when the installer runs with the super-user's rights. */
    public static boolean isRunningAuthenticator() {
        return UNIX && "root".equals(System.getProperty("user.name"));
    }
}
