/*
 * Holds one packaged file's name, size, the groups of media IDs that carry it, two flags, and its
 * metadata as Base64 text. An instance is built either from direct arguments or from a Properties
 * object under a key prefix, and writeProperties writes the same keys back, so the two form a
 * round trip. MediaFiles builds these from ".MEDIAFILES.<i>" prefixes and sets the duplicate flag
 * when it merges two entries with the same name.
 */
package unnamed;

import com.zerog.resources.MediaID;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;

public class MediaFile
{
    private String fileName = null;
    private long fileSize = 0;
    private boolean randomAccessRequired = false;
    private boolean duplicateEntry = false;
    /**
     * Base64 of a Java-serialized Hashtable, or empty when no metadata was given or serialization
     * failed.
     */
    private String fileMeta = "";
    private MediaIdGroupList mediaIds = null;

    /**
     * The single ID becomes a new group, and that group is the only one in the list.
     */
    public MediaFile(String name, long size, MediaID id)
    {
        fileName = name;
        fileSize = size;
        // Wrap the single ID in a group.
        MediaIdGroup group = new MediaIdGroup();
        group.add(id);
        mediaIds = new MediaIdGroupList();
        mediaIds.add(group);
        fileMeta = "";
    }

    public MediaFile(String name, long size, MediaIdGroup group)
    {
        fileName = name;
        fileSize = size;
        mediaIds = new MediaIdGroupList();
        mediaIds.add(group);
        fileMeta = "";
    }

    public MediaFile(String name, long size, boolean needsAccess, MediaID id)
    {
        this(name, size, id);
        randomAccessRequired = needsAccess;
        fileMeta = "";
    }

    /**
     * setMetadata runs after the delegated constructor, so it replaces the empty fileMeta that
     * constructor set.
     */
    public MediaFile(String name, long size, boolean needsAccess, MediaID id, Hashtable meta)
    {
        this(name, size, id);
        randomAccessRequired = needsAccess;
        setMetadata(meta);
    }

    public MediaFile(String name, long size, boolean needsAccess, MediaIdGroup group)
    {
        this(name, size, group);
        randomAccessRequired = needsAccess;
        fileMeta = "";
    }

    public MediaFile(String name, long size, boolean needsAccess,
                     MediaIdGroup group, Hashtable meta)
    {
        this(name, size, group);
        randomAccessRequired = needsAccess;
        setMetadata(meta);
    }

    /**
     * Reads the keys that writeProperties writes for the same prefix. FileSize must be present and
     * numeric; a missing or non-numeric value makes the Long constructor throw
     * NumberFormatException.
     */
    public MediaFile(Properties p, String prefix)
    {
        // Set everything.
        mediaIds = new MediaIdGroupList(p, prefix);
        fileName = p.getProperty(prefix + ".FileName");
        fileSize = (new Long(p.getProperty(prefix + ".FileSize")).longValue());
        // Empty when the FileMeta key is absent.
        fileMeta = p.getProperty(prefix + ".FileMeta", "");
        String ra = p.getProperty(prefix + ".RandomAccessRequired");
        if (ra != null)
        {
            // Only the exact, case-sensitive "true" sets the flag; "TRUE" or "yes" leaves it
            // false.
            randomAccessRequired = (ra.compareTo("true") == 0);
        }
        // This key is lower camel case, unlike the others, and must match the spelling in
        // writeProperties.
        String de = p.getProperty(prefix + ".duplicateEntry");
        if (de != null)
        {
            duplicateEntry = (de.compareTo("true") == 0);
        }
    }

    public String getFileName() { return fileName; }
    public long getFileSize() { return fileSize; }
    public MediaIdGroupList getMediaIds() { return mediaIds; }

    /**
     * Returns whether this file needs random access.
     */
    public boolean isRandomAccessRequired() { return randomAccessRequired; }

    public boolean isDuplicateEntry()
    {
        return duplicateEntry;
    }

    public String getFileMeta()
    {
        return fileMeta;
    }

    /**
     * metadata attributes are currently a HashTable containing a set of simple
     * properties, makes sense to use that class perhaps until there is a need
     * for something more robust
     */
    public void setMetadata(Hashtable metaData)
    {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        ObjectOutputStream objectBuffer = null;
        String encodedMetadata = "";

        try
        {
            objectBuffer = new ObjectOutputStream(byteBuffer);
            objectBuffer.writeObject(metaData);
            objectBuffer.close();
            encodedMetadata = Base64.getEncoder().encodeToString(byteBuffer.toByteArray());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        fileMeta = encodedMetadata;
    }

    public void setDuplicateEntry(boolean value)
    {
        duplicateEntry = value;
    }

    /**
     * Keys are the prefix plus a suffix; for prefix ".MEDIAFILES.0" the name goes to
     * ".MEDIAFILES.0.FileName". Returns the same Properties it was given.
     */
    public Properties writeProperties(Properties p, String prefix)
    {
        mediaIds.writeProperties(p, prefix);
        p.setProperty(prefix + ".FileName", getFileName());
        p.setProperty(prefix + ".FileSize", Long.toString(getFileSize()));
        p.setProperty(prefix + ".FileMeta", getFileMeta());
        // The two flags are written only when true, so a false flag leaves no key and reads back
        // as false by default.
        if (isRandomAccessRequired())
        {
            p.setProperty(prefix + ".RandomAccessRequired",
                          isRandomAccessRequired() ? "true" : "false");
        }
        if (isDuplicateEntry())
        {
            p.setProperty(prefix + ".duplicateEntry",
                          isDuplicateEntry() ? "true" : "false");
        }
        return p;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("   MediaFile:\n");
        buf.append("      fileName: " + fileName + "\n");
        buf.append("      fileSize: " + fileSize + "\n");
        buf.append("      fileMeta: " + fileMeta + "\n");
        buf.append("      mediaIDs: " + mediaIds.toString() + "\n");
        buf.append("   :MediaFile");
        return buf.toString();
    }
}
