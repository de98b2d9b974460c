package unnamed;

import com.zerog.util.zip.ZipCreator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;

/**
 * Writes entries into a ZipCreator. Each entry's size, compressed size and CRC are set before it
 * is written, so the local headers carry them. A name already written is skipped.
 */
public class ZipWriter
{
    private final ZipCreator zip;
    private final Set<String> names = new HashSet<String>();
    private boolean notifyWhenDuplicateEntries = true;

    public ZipWriter(ZipCreator zip)
    {
        this.zip = zip;
    }

    public void writeEntry(BuildZipEntry entry) throws IOException
    {
        try (InputStream in = entry.getInputStream())
        {
            writeStream(in, entry.getZipEntry());
        }
    }

    /**
     * Writes the stream's content as the entry, in the entry's method (DEFLATED when unset).
     */
    public void writeStream(InputStream in, ZipEntry entry) throws IOException
    {
        if (!names.add(entry.getName()))
        {
            if (notifyWhenDuplicateEntries)
                LogHelper.warn("Duplicate entry not written: " + entry.getName(), null);
            return;
        }
        byte[] data = in.readAllBytes();
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        entry.setCompressedSize(entry.getMethod() == ZipEntry.STORED ? data.length : deflatedSize(data));
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** Size of the data deflated as ZipOutputStream deflates an entry. */
    private static long deflatedSize(byte[] data) throws IOException
    {
        long[] count = { 0 };
        OutputStream counter = new OutputStream()
        {
            public void write(int b) { count[0]++; }
            public void write(byte[] b, int off, int len) { count[0] += len; }
        };
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try (DeflaterOutputStream out = new DeflaterOutputStream(counter, deflater))
        {
            out.write(data);
            out.finish();
        }
        finally
        {
            deflater.end();
        }
        return count[0];
    }

    /** Writes the central directory and closes the archive. */
    public void finish() throws IOException
    {
        zip.close();
    }

    public File getFile() { return zip.getFile(); }

    public void setNotifyWhenDuplicateEntries(boolean notify) { notifyWhenDuplicateEntries = notify; }

    public boolean getNotifyWhenDuplicateEntries() { return notifyWhenDuplicateEntries; }
}
