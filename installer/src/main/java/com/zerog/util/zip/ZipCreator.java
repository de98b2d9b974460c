package com.zerog.util.zip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/**
 * A zip archive written to a file.
 */
public class ZipCreator extends ZipOutputStream
{
    private final File file;

    /**
     * @param fileName the archive file
     * @param append true to write the archive after the file's current content
     */
    public ZipCreator(String fileName, boolean append) throws FileNotFoundException
    {
        super(new FileOutputStream(fileName, append));
        this.file = new File(fileName);
    }

    public File getFile() { return file; }
}
