package com.zerog.ia.installer;

/**
 * The installer's settings that expanders read: the modes given to installed files on Unix and
 * on Mac OS X, or null for none.
 */
public class Installer {

    private final String unixPermissions;
    private final String macOSXPermissions;

    public Installer(String unixPermissions, String macOSXPermissions) {
        this.unixPermissions = unixPermissions;
        this.macOSXPermissions = macOSXPermissions;
    }

    public String getUnixPermissions() {
        return unixPermissions;
    }

    public String getMacOSXPermissions() {
        return macOSXPermissions;
    }
}
