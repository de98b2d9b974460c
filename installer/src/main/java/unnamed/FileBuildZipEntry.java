package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A build entry read from a file. A directory gives an empty entry whose name ends in "/".
 */
public class FileBuildZipEntry extends BuildZipEntry
{
    private final File file;

    /**
     * @param name entry name
     * @param method ZipEntry.STORED or ZipEntry.DEFLATED
     * @param size content size, or -1 when not known yet
     * @param file the file or directory
     */
    public FileBuildZipEntry(String name, int method, long size, File file)
    {
        super(file.isDirectory() && !name.endsWith("/") ? name + "/" : name, false);
        this.file = file;
        getZipEntry().setMethod(method);
        if (size >= 0)
            getZipEntry().setSize(size);
        if (file.lastModified() > 0)
            getZipEntry().setTime(file.lastModified());
    }

    public File getFile() { return file; }

    public InputStream getInputStream() throws IOException
    {
        return file.isDirectory() ? new ByteArrayInputStream(new byte[0]) : new FileInputStream(file);
    }
}
