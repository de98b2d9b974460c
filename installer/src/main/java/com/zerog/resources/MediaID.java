package com.zerog.resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Identifies one medium of a build.
 */
public class MediaID
{
    private final String id;
    /** Name of the file that identifies the medium, or null. */
    private final String infoFile;

    public MediaID(String id)
    {
        this(id, null);
    }

    public MediaID(String id, String infoFile)
    {
        this.id = id;
        this.infoFile = infoFile;
    }

    /**
     * Writes this ID into the medium's folder, in a file named as the info file.
     */
    public void saveToDirectory(File directory) throws IOException
    {
        if (infoFile == null)
            return;
        Properties p = new Properties();
        p.setProperty("MediaID", id);
        try (OutputStream out = new FileOutputStream(new File(directory, new File(infoFile).getName())))
        {
            p.store(out, null);
        }
    }

    public String toString() { return id; }
}
