package unnamed;

import java.io.File;

/**
 * A file named by its path.
 */
public class PathFile extends File
{
    public PathFile(String path)
    {
        super(path);
    }

    /** Returns the last part of the file's path. */
    public static String getFileName(File file)
    {
        return file.getName();
    }
}
