package com.zerog.ia.installer.util.mrj;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Mac OS special-folder look-up. The native look-up is not available on this runtime, so
 * findFolder always fails and callers take their own fallback.
 */
public class MRJUtilsHelper {

    /** The folder for temporary items that the system empties at start-up. */
    public static final MRJOSType kChewableItemsFolderType = new MRJOSType("temporary items");

    public static File findFolder(MRJOSType folderType) throws FileNotFoundException {
        throw new FileNotFoundException("No Mac OS folder look-up for " + folderType);
    }
}
