package com.zerog.ia.installer.actions;

import java.util.Hashtable;
import java.util.zip.ZipEntry;

import unnamed.LogHelper;
import unnamed.MetadataOutputStream;

/**
 * Keys and helpers for the metadata that build archives keep in each entry's extra field.
 */
public class PatternMatchingZipper
{
    public static final String kMD5 = "MD5";
    public static final String kPermissionKey = "PERMISSION";
    public static final String kZipTimeKey = "ZIP_TIME";

    /** Extra fields of the entries written since the last speed folder, by entry key. */
    private static final Hashtable entriesHash = new Hashtable();

    public static Hashtable getEntriesHash()
    {
        return entriesHash;
    }

    /** Whether the build is writing a speed folder, whose media file carries its entries' hashes; this build writes none. */
    public static boolean isSpeedFolder()
    {
        return false;
    }

    /**
     * Returns the entry's metadata; an entry without readable metadata gets what its name gives.
     * @param password the archive's password; the metadata written here is not encrypted
     */
    public static Hashtable decodeExtraField(ZipEntry entry, String password)
    {
        Hashtable metaData = null;
        if (entry.getExtra() != null)
        {
            try
            {
                metaData = MetadataOutputStream.decodeMetadata(entry);
            }
            catch (Exception e)
            {
                LogHelper.debug("No metadata in the extra field of " + entry.getName() + ": " + e);
            }
        }
        return metaData != null ? metaData : parseMetaData(entry.getName(), entry.getName());
    }

    /**
     * Metadata of an entry that carries none in its extra field. A plain name holds no
     * attributes, so the table is empty.
     */
    public static Hashtable parseMetaData(String entryName, String sourceName)
    {
        return new Hashtable();
    }
}
