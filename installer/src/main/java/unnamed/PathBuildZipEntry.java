package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A build entry read from a file given by its path.
 */
public class PathBuildZipEntry extends BuildZipEntry
{
    private final String path;

    public PathBuildZipEntry(String name, String path)
    {
        super(name, false);
        this.path = path;
    }

    public String getPath() { return path; }

    public InputStream getInputStream() throws IOException
    {
        return new FileInputStream(path);
    }
}
