package com.zerog.ia.installer;

import java.io.File;

public class Delete {

    /**
     * Deletes the folder and everything below it; a symbolic link is removed, not followed.
     * Returns false when something could not be deleted.
     */
    public static boolean deleteDirectory(File directory) {
        File[] children = java.nio.file.Files.isSymbolicLink(directory.toPath()) ? null : directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return directory.delete() || !directory.exists();
    }
}
