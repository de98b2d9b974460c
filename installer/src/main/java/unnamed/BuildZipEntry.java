package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * One entry of a build archive: its zip entry and the source of its content.
 */
public abstract class BuildZipEntry
{
    private final ZipEntry zipEntry;
    private final boolean source;

    /**
     * @param name entry name
     * @param source whether the resource needs random access once installed
     */
    protected BuildZipEntry(String name, boolean source)
    {
        this.zipEntry = new ZipEntry(name);
        this.source = source;
    }

    public String getName() { return zipEntry.getName(); }

    /** Key of this entry in PatternMatchingZipper's entries hash. */
    public String getKey() { return getName(); }

    public ZipEntry getZipEntry() { return zipEntry; }

    public void setExtra(byte[] extra) { zipEntry.setExtra(extra); }

    /** Returns whether the resource needs random access. */
    public boolean getSource() { return source; }

    /** Opens the content of this entry. */
    public abstract InputStream getInputStream() throws IOException;
}
