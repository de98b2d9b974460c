package unnamed;

import com.zerog.ia.installer.Delete;
import com.zerog.ia.installer.actions.PatternMatchingZipper;
import com.zerog.ia.installer.util.VariableManager;
import com.zerog.util.TemporaryDirectory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A stream which handles duplicates found in metafiles
 */
public class DuplicateStream extends java.io.InputStream
{
    /**
     * Every read goes to this stream. When a duplicate's content is cached, the constructor
     * replaces it with a stream over the temp file.
     */
    private java.io.InputStream stream;
    private boolean deduplicate;
    private String entryName;
    private String containerName;
    /**
     * Shared by all instances. getTempDir sets it once and never recomputes it.
     */
    private static java.io.File tempDir;

    /**
     * Only the size decides; entry and md5 are ignored. A size of 0, or -1 for an unknown size,
     * counts as having no content.
     */
    private boolean hasContent(ZipEntry entry, String md5, long size)
    {
        return (size > 0);
    }

    /**
     * Constructor
     * @param entry ZipEntry
     * @param stream InputStream
     * @param size long
     * @param dedup boolean
     * @throws IOException
     */
    public DuplicateStream(java.util.zip.ZipEntry entry, java.io.InputStream stream, long size, boolean dedup)
    throws IOException
    {
        this(null, entry, stream, size, dedup);
    }

    /**
     * Constructor
     * @param containerName String
     * @param entry ZipEntry
     * @param stream InputStream
     * @param size long
     * @param dedup boolean
     * @throws IOException
     */
    public DuplicateStream(String containerName, java.util.zip.ZipEntry entry, java.io.InputStream stream, long size, boolean dedup)
    throws IOException
    {
        // The MD5 comes from the entry's extra-field metadata. It is null when the entry is null
        // or carries no MD5.
        this(containerName, entry, getMD5FromEntry(entry), stream, size, dedup);
    }

    /**
     * Constructor
     * @param containerName String
     * @param entry ZipEntry
     * @param md5 String
     * @param stream InputStream
     * @param size long
     * @param dedup boolean
     * @throws IOException
     */
    public DuplicateStream(String containerName, java.util.zip.ZipEntry entry, String md5, java.io.InputStream stream, long size, boolean dedup)
    throws IOException
    {
        // Without dedup the given stream is used unchanged, and entryName and containerName stay
        // null.
        this.stream = stream;

        this.deduplicate = dedup;

        if (dedup)
        {
            this.containerName = containerName;
            entryName = (entry == null) ? "<UNKNOWN>" : entry.getName();

            String cntnr = (this.containerName == null) ? "<NONE>" : this.containerName;

            DuplicateManager dupManager = DuplicateManager.getInstance();

            // Only MD5s the manager reports as duplicates are redirected; all other entries read
            // straight from the given stream.
            if (dupManager.isDuplicate(md5))
            {
                // The temp file is named by MD5, so every entry with the same content shares one
                // cached copy.
                java.io.File tempFile = new java.io.File(getTempDir(), md5);
                if (hasContent(entry, md5, size))
                {
                    // The first entry with content for this MD5 writes the cached copy. Later
                    // entries with the same MD5 reuse it.
                    if (!tempFile.exists())
                    {
                        dupManager.beginExtract(md5);
                        try
                        {
                            copyToFile(tempFile, stream, size);
                        }
                        catch (IOException e)
                        {
                            // A partial copy must not serve later entries with this MD5.
                            tempFile.delete();
                            throw e;
                        }
                        finally
                        {
                            dupManager.endExtract(md5);
                        }

                        LogHelper.debug("Duplicate (original) extracted to the temp dir (Entry: " + entryName + " - Container: " + cntnr + " - MD5: " + md5 + " - Size: " + size + ")");
                    }
                    else
                    {
                        LogHelper.debug("Duplicate (original) already existed in the temp dir (Entry: " + entryName + " - Container: " + cntnr + " - MD5: " + md5 + " - Size: " + size + ")");
                    }
                }
                else
                {
                    // A repeat written by addFile is an empty entry, so it lands here and gets its
                    // bytes from the earlier cached copy below.
                    if (!tempFile.exists() && size <= 0)
                    {
                        LogHelper.debug("Duplicate - original copy wasn't found or 0KB file was purposely bundled (Entry: " + entryName + " - Container: " + cntnr + " - MD5: " + md5 + " - Size: 0)");
                    }
                    else
                    {
                        LogHelper.debug("Duplicate (duplicate) was previously placed in the temp dir (Entry: " + entryName + " - Container: " + cntnr + " - MD5: " + md5 + ")");
                    }
                }

                if (tempFile.exists())
                {
                    if (this.stream instanceof ZipInputStream)
                    {
                        ((ZipInputStream)this.stream).closeEntry(); // Otherwise, next read tries to read from the next entry.
                    }

                    // The original stream is not closed here, only moved past this entry. close()
                    // closes only the temp file stream.
                    this.stream = new FileInputStream(tempFile);
                    LogHelper.debug("Duplicate - using stream from temp dir (Entry: " + entryName + " - Container: " + cntnr + " - MD5: " + md5 + " - Size: " + size + ")");
                }
                else
                {
                    LogHelper.debug("Duplicate - using default stream, not from the temp dir (Entry: " + entryName + " - Container: " + cntnr + " - MD5: " + md5 + " - Size: " + size + ")");
                }
            }
        }
    }

    /**
     * Copies length bytes, counted by what each read returns; a source that ends sooner throws. The
     * temp directory is created first so the file can be made inside it.
     */
    private void copyToFile(java.io.File file, java.io.InputStream source, long length) throws IOException, java.io.FileNotFoundException
    {
        ensureTempDir();
        file.createNewFile();

        long byteCount = length;

        java.io.OutputStream tempFileStream = new java.io.FileOutputStream(file);
        try
        {
            // 12 * 1024 gives a 12288-byte buffer per read.
            byte[] buffer = new byte[12 * 1024];

            while (byteCount > 0)
            {
                int bytesRead = source.read(buffer);
                if (bytesRead < 0)
                {
                    throw new java.io.EOFException("Stream ended " + byteCount + " bytes before its size");
                }
                tempFileStream.write(buffer, 0, bytesRead);
                byteCount -= bytesRead;
            }

            tempFileStream.flush();
        }
        finally
        {
            tempFileStream.close();
        }
    }
    
    /**
     * Returns the temp directory where all temporary files are stored.
     * @return File a temp directory
     */
    public static java.io.File getTempDir()
    {
        // The directory is resolved once. Later calls return the same File even if
        // USER_INSTALL_DIR changes afterwards.
        if (tempDir == null)
        {
            try
            {
            	tempDir = new java.io.File(TemporaryDirectory.getCommonInstance(), ".InstallAnywhere_Duplicates_Temp");
            }
            catch (IOException e)
            {
                LogHelper.warn("Unable to use temp directory for duplicates; using home directory.", e);
                // Fallback is a hidden directory of the same name under the install directory.
                tempDir = new java.io.File(VariableManager.getInstance().substitute("$USER_INSTALL_DIR$"), ".InstallAnywhere_Duplicates_Temp");
            }
        }
        return tempDir;
    }
    
    /**
     * Constructs the temp directory.
     */
    public static void ensureTempDir()
    {
        getTempDir().mkdirs();
    }

    /**
     * Deletes the temp directory.
     */
    public static void deleteTempDir()
    {
        // Removes every cached copy. Duplicates opened afterwards find no temp file and use their
        // own stream.
        Delete.deleteDirectory(getTempDir());
    }

    /**
     * Returns the entry name.
     * @return String
     */
    public String getEntryName()
    {
        return entryName;
    }
    
    /**
     * Restores all of the duplicate entries.
     */
    public void restoreDuplicates()
    {
        // An empty password is passed on when decoding each nested entry's metadata.
        restoreDuplicates("");
    }

    /**
     * Restores all of the duplicate entries.
     * @param password String password
     */
    public void restoreDuplicates(String password)
    {
        DuplicateManager dupManager = DuplicateManager.getInstance();

        // Runs only when the manager records duplicates under this entry's name, that is, when
        // this stream is a nested archive.
        if (dupManager.hasDuplicates(entryName))
        {
            try
            {
                // Entries are read in archive order, so an original must come before any empty
                // repeat of it to be cached first.
                ZipInputStream parent = new ZipInputStream(stream);
                ZipEntry child;
                while ((child = parent.getNextEntry()) != null)
                {
                	Hashtable metadata = PatternMatchingZipper.decodeExtraField(child, password);
                	String md5 = (String) metadata.get(PatternMatchingZipper.kMD5);
                    if (md5 != null)
                    {
                        if (dupManager.isDuplicate(md5))
                        {
                            // This entry's name becomes the container name. Building the stream
                            // caches originals in the temp dir as a side effect.
                            DuplicateStream restoring = new DuplicateStream(entryName, child, md5, parent, child.getSize(), deduplicate);

                            // Closed only when the constructor switched to a temp file. Closing a
                            // stream that is still parent would end the scan midway.
                            if (restoring.getWrappedStream() != parent)
                            {
                                restoring.close();
                            }
                        }
                    }
                }

                parent.close();
            }
            catch (IOException e)
            {
                // An IOException stops the scan, and the remaining nested entries are not
                // processed.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the md5 from a ZipEntry.
     * @param entry ZipEntry
     * @return String md5
     */
    public static String getMD5FromEntry(ZipEntry entry)
    {
        if (entry == null)
        {
            return null;
        }

        String md5 = null;
        Hashtable metaData;
        if ((metaData = readExtraMetadata(entry)) != null)
        {
            if(metaData.containsKey("MD5"))
            {
                md5 = (String) metaData.get("MD5");
            }
        }

        if (md5 != null)
        {
            LogHelper.debug("MD5 of entry: " + entry.getName() + " = " + md5);
        }

        return md5;
    }
    
    /**
     * Checks whether a ZipEntry is a duplicate container.
     * @param entry ZipEntry
     * @return boolean
     */
    public static boolean isDuplicateContainer(ZipEntry entry)
    {
        Boolean duplicateContainer = null;

        Hashtable metaData;
        if ((metaData = readExtraMetadata(entry)) != null)
        {
            if(metaData.containsKey("DUP_CONTAINER"))
            {
                // The DUP_CONTAINER value must be a Boolean, or the cast throws.
                duplicateContainer = (Boolean) metaData.get("DUP_CONTAINER");
            }
        }

        if (duplicateContainer != null)
        {
            return duplicateContainer.booleanValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Any exception while decoding yields null, which callers treat as "no metadata".
     */
    private static Hashtable readExtraMetadata(ZipEntry entry)
    {
        Hashtable metaData = null;

        try
        {
            metaData = MetadataOutputStream.decodeMetadata(entry);
        }
        catch(Exception e) // If metadata not of right type, return null (meaning, entry not in our zip archive, or no metadata)
        {
        }

        return metaData;
    }

    public InputStream getWrappedStream()
    {
        return stream;
    }

    /**
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException
    {
        return stream.available();
    }

    /**
     * @see java.io.InputStream#mark(int)
     */
    public synchronized void mark(int readlimit)
    {
        stream.mark(readlimit);
    }

    /**
     * @see java.io.InputStream#reset()
     */
    public synchronized void reset() throws IOException
    {
        stream.reset();
    }

    /**
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported()
    {
        return stream.markSupported();
    }

    /**
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException
    {
        return stream.read();
    }

    /**
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte b[]) throws IOException
    {
        return stream.read(b);
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte b[], int off, int len) throws IOException
    {
        return stream.read(b, off, len);
    }

    /**
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException
    {
        return stream.skip(n);
    }

    /**
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException
    {
        // Closes whichever stream is wrapped now, either the given one or the temp file stream.
        stream.close();
    }
}
