package com.zerog.ia.installer.util;

import com.zerog.util.ZGUtil;

import java.io.File;

/**
 * Gives installed files their classic Mac OS type and creator codes. There are none to give on
 * other systems, so getInstance returns null there.
 */
public class MacFileTyper {

    private static final MacFileTyper instance = ZGUtil.MACOS ? new MacFileTyper() : null;

    public static MacFileTyper getInstance() {
        return instance;
    }

    /** Type and creator codes cannot be set from this runtime, so the file is left as it is. */
    public void addFile(File file) {
    }
}
