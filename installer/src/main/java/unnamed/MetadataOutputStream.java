package unnamed;

import com.zerog.common.java.io.FileUtil;
import com.zerog.ia.installer.actions.PatternMatchingZipper;
import com.zerog.resources.ZGBuildOutputStream;
import com.zerog.util.ZGUtil;

import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.zip.ZipEntry;

/**
 * Base class for build output streams that store MD5 metadata in the zip extra field of each entry.
 */
public abstract class MetadataOutputStream implements ZGBuildOutputStream
{
	/** Header id of the extra block that holds the metadata. */
	public static final int EXTRA_HEADER_ID = 0x5A47;

	/**
	 * Each new output stream clears the shared manager, so duplicate detection covers one build
	 * output only.
	 */
	public MetadataOutputStream()
	{
		DuplicateManager dupManager = DuplicateManager.getInstance();
		dupManager.reset();
	}

    /**
     * Add file to zip archive
     * @param ze - entry to add to archive
     * @throws IOException
     */
    public void addFile(BuildZipEntry ze) throws IOException
    {
        addFile(ze, true);
    }

    /**
     * Add file to zip archive
     * @param ze - entry to add to archive
     * @param allowDedup - flag indicating if deduplication is allowed
     * @throws IOException
     */
    public void addFile(BuildZipEntry ze, boolean allowDedup) throws IOException
    {
        DuplicateManager dupManager = DuplicateManager.getInstance();

        String md5 = computeMD5(ze);

        if(md5 != null)
        {
            // Repeated content is written as an empty entry under the same name. The installer
            // fills it from the cached copy.
            if (dupManager.isDuplicate(md5) && allowDedup)
            {
                ze = new ByteArrayBuildZipEntry(ze.getName(), new byte[0]);
            }
        }

        // Update extra field with HashTable of metadata attributes
        byte[] extra = encodeMetadata(md5);
        // The extra field is set before writeFile so it is stored with the entry, and it is also
        // kept in the entries hash under the entry's key.
        ze.setExtra(extra);
        PatternMatchingZipper.getEntriesHash().put(ze.getKey(), extra);

        writeFile(ze);

        // only put an entry in the hash if the file is present on disk
        // otherwise we're just parsing a zip file that already contains entries
        if(md5 != null)
            dupManager.addEntry(md5, ze.getZipEntry().getSize(), null);
    }
    
    /**
     * Write an entry to the archive.
     * @param ze BuildZipEntry
     */
    public abstract void writeFile(BuildZipEntry ze) throws IOException;
	
	/**
	 * Encodes the HashTable containing zip Metadata into a byte array which is suitable for
	 * writing as a zip extra field.
	 * @param md5 MD5 of the entry, or null
	 * @return Serialized HashTable attributes as byte array
	 * @throws IOException If varius input / output failures occur
	 */
	public static byte[] encodeMetadata(String md5) throws IOException
	{
        // A null MD5 is stored as an empty string so the table always has an MD5 key.
        if (md5 == null)
            md5 = "";

		Hashtable metaData = new Hashtable();

		metaData.put("MD5", md5);
		// This encoder always marks entries as not being duplicate containers.
		metaData.put("DUP_CONTAINER", new Boolean(false));

		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		ObjectOutputStream objectBuffer = new ObjectOutputStream(byteBuffer);
		objectBuffer.writeObject(metaData);
		objectBuffer.close();

		// One extra block: 2-byte header id, 2-byte data length (little-endian), then the data.
		byte[] data = byteBuffer.toByteArray();
		return ByteBuffer.allocate(data.length + 4).order(ByteOrder.LITTLE_ENDIAN)
			.putShort((short)EXTRA_HEADER_ID).putShort((short)data.length).put(data).array();
	}

	/**
	 * Decodes the metadata in a zip file extra field back into a Hashtable and returns it.
	 * @param entry ZipEntry
	 * @return HashTable of metadata attributes
	 * @throws IOException If IO failures occur
	 */
	public static Hashtable decodeMetadata(ZipEntry entry) throws IOException
	{
		Hashtable metaData = null;
		byte[] encodedMetadata = ZGUtil.getExtraField(entry.getExtra());

		try
		{
			// Only Hashtable, String and Boolean resolve. Any other class throws
			// InvalidClassException, which is not caught here and reaches the caller.
			ObjectInputStream objectBuffer = new ObjectInputStream(new ByteArrayInputStream(encodedMetadata))
			{
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					String name = desc.getName();
					if (!name.equals(Hashtable.class.getName())
						&& !name.equals(String.class.getName())
						&& !name.equals(Boolean.class.getName()))
					{
						throw new InvalidClassException(name, "Unsupported metadata class");
					}
					return super.resolveClass(desc);
				}

				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
				{
					throw new InvalidClassException("Unsupported metadata proxy class");
				}
			};
			metaData = (Hashtable)objectBuffer.readObject();
			objectBuffer.close();
		}
		catch(ClassNotFoundException e)
		{
            // Serialized metadata of an unknown class; no attributes are available
		}
        catch (StreamCorruptedException e)
        {
            // No serialized metadata; derive it from the entry name instead
            if (!Beans.isDesignTime())
                return PatternMatchingZipper.parseMetaData(entry.getName(), entry.getName());
        }

		return metaData;
	}

	/**
	 * Compute MD5 of the file behind an entry.
	 * @param ze entry to read
	 * @return String MD5 of the file, or null if the entry isn't backed by a file
	 * @throws IOException When errors occur reading the file
	 */
	private String computeMD5(BuildZipEntry ze) throws IOException
	{
        // Only file- or path-backed entries get an MD5. Others return null, so they are never
        // deduplicated or recorded.
        if(ze instanceof FileBuildZipEntry)
        {
        	FileBuildZipEntry fileEntry = (FileBuildZipEntry)ze;
    		return FileUtil.getMD5OfFile(fileEntry.getFile());
        }
        else if (ze instanceof PathBuildZipEntry)
        {
            PathBuildZipEntry pathEntry = (PathBuildZipEntry)ze;
            return FileUtil.getMD5OfFile(new File(pathEntry.getPath()));
        }

        return null;
	}
}
