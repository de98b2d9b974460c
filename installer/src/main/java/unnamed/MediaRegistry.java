package unnamed;

import com.zerog.resources.BuildInfo;
import com.zerog.resources.MediaID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * The media a build writes: one medium, with a new ID and the file that names it.
 */
public class MediaRegistry
{
    private String infoFile;
    private MediaInfo mediaInfo;

    /** Sets the file that will identify the medium. */
    public void setInfoFile(String infoFile)
    {
        this.infoFile = infoFile;
    }

    public MediaInfo getMediaInfo()
    {
        if (mediaInfo == null)
            mediaInfo = new MediaInfo(new MediaID(UUID.randomUUID().toString(), infoFile));
        return mediaInfo;
    }

    /**
     * Saves the build's info and the IDs of the media it wrote.
     */
    public void saveInstalledMedias(File file, BuildInfo info) throws IOException
    {
        Properties p = new Properties();
        if (info != null)
            p.putAll(info);
        p.setProperty("InstalledMedias", getMediaInfo().getMediaId().toString());
        try (OutputStream out = new FileOutputStream(file))
        {
            p.store(out, "Media written by this build.");
        }
    }

    /** One medium of the build. */
    public static class MediaInfo
    {
        private final MediaID mediaId;

        public MediaInfo(MediaID mediaId)
        {
            this.mediaId = mediaId;
        }

        public MediaID getMediaId() { return mediaId; }
    }
}
