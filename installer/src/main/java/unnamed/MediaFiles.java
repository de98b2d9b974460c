package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class MediaFiles
{
    private Hashtable mediaFiles = null;

    public MediaFiles()
    {
        mediaFiles = new Hashtable();
    }

    public MediaFiles(Properties p)
    {
        // The Size key is required. Entries are read from indexes 0 to size - 1.
        int size = new Integer(p.getProperty(
                        ".MEDIAFILES.Size")).intValue();
        mediaFiles = new Hashtable(size + 1);
        for (int i = 0; i < size; i++)
        {
            MediaFile next = new MediaFile(p, ".MEDIAFILES." + i);
            // A file name that appears twice keeps only the later entry, with no merge.
            mediaFiles.put(next.getFileName(), next);
        }
    }

    /**
     * Adds an entry to the table of MediaFiles.
     * Merges duplicates, see mergeMediaFile() javadoc.
     * @return - previous entry, if any; mimics Hashtable.put()
     */
    public Object addMediaFile(MediaFile mediaFile)
    {
        // Merge multiple entries for a given file.
        MediaFile modifiedMediaFile = mergeMediaFile(mediaFile);
        // Add the MediaFile.
        return mediaFiles.put(modifiedMediaFile.getFileName(), modifiedMediaFile);
    }

    public int count()
    {
        return mediaFiles.size();
    }

    public MediaFile getMediaFile(String fileName)
    {
        return (MediaFile)mediaFiles.get(fileName);
    }

    /**
     * If an entry with the same file name already exists, marks it as a
     * duplicate and adds the incoming entry's media IDs to it; otherwise
     * returns the incoming entry.
     */
    private MediaFile mergeMediaFile(MediaFile incoming)
    {
        MediaFile existing = null;
        if ((existing = getMediaFile(incoming.getFileName())) == null)
        {
            return incoming;
        }
        else
        {
            // This must be a duplicate; flag this file as being one.
            // This flag will be the switch that says we need to add the
            // duplicate properties to the file.
            existing.setDuplicateEntry(true);
            // IDs are appended without checking for ones already present.
            existing.getMediaIds().addAll(incoming.getMediaIds());
            return existing;
        }
    }

    public Properties toProperties(Properties p)
    {
        p.setProperty(".MEDIAFILES.Size",
                      (new Integer(count())).toString());

        Enumeration en = mediaFiles.elements();
        // Indexes follow the Hashtable's enumeration order, not insertion order. Loading keys by
        // file name, so order does not matter.
        for (int i = 0; en.hasMoreElements(); i++)
        {
            MediaFile next = (MediaFile)en.nextElement();
            next.writeProperties(p, ".MEDIAFILES." + i);
        }

        return p;
    }

    public void saveToDirectory(File dir) throws IOException
    {
        Properties toSerialize = new Properties();
        toProperties(toSerialize);
        // Creates the directory if needed, and replaces any existing MediaFiles.properties.
        dir.mkdirs();
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(new File(dir, "MediaFiles.properties"));
            toSerialize.store(fos, "What Media each resource is located on.");
        }
        finally
        {
            if (fos != null)
            {
                fos.close();
            }
        }
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("MediaFiles: ");
        int i = 0;
        Enumeration mediaFileEnum = mediaFiles.elements();
        while (mediaFileEnum.hasMoreElements())
        {
            MediaFile next = (MediaFile)mediaFileEnum.nextElement();
            buf.append("Item " + (i) + "- " + next.toString());
            i++;
        }

        buf.append(":MediaFiles");
        return buf.toString();
    }
}
