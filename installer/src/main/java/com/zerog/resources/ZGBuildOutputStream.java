package com.zerog.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.BuildZipEntry;

/**
 * Where a build writes its resources.
 */
public interface ZGBuildOutputStream
{
    void addInputStream(InputStream stream, BuildZipEntry entry) throws IOException;

    void addInputStream(InputStream stream, ZipEntry entry) throws IOException;

    /** Adds every entry of the archive. */
    void mergeInZip(ZipFile zipFile) throws IOException;

    /** Adds every file and folder below the directory, named under the prefix. */
    void addDirectoryContents(String prefix, File directory) throws IOException;

    void close() throws IOException;

    void setNotifyWhenDuplicateEntries(boolean notify);

    boolean getNotifyWhenDuplicateEntries();

    /** Saves which media each resource was written to, as MediaFiles.properties in the folder. */
    void saveMediaFiles(File directory) throws IOException;

    /** Saves the build's info and the media it wrote. */
    void saveInstalledMedias(File file, BuildInfo info) throws IOException;
}
