package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A build entry whose content is held in memory.
 */
public class ByteArrayBuildZipEntry extends BuildZipEntry
{
    private final byte[] bytes;

    public ByteArrayBuildZipEntry(String name, byte[] bytes)
    {
        super(name, false);
        this.bytes = bytes;
    }

    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(bytes);
    }
}
