/*
 * Writes build entries into one zip archive and records a MediaFile entry for each one, so the
 * archive's contents can later be saved as a media listing. Every write goes through ZipWriter and
 * adds a MediaFile tagged with the single MediaID taken from the MediaRegistry at construction.
 * mergeInZip passes each entry of another zip through the ZipEntry stream method, and
 * addDirectoryContents walks a directory tree and hands each file to addFile. close finishes the
 * zip and saves the MediaID beside it, so it belongs after all writes.
 */
package unnamed;

import com.zerog.ia.installer.actions.PatternMatchingZipper;
import com.zerog.resources.BuildInfo;
import com.zerog.resources.MediaID;
import com.zerog.resources.ZGBuildOutputStream;
import com.zerog.util.zip.ZipCreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipBuildOutputStream extends MetadataOutputStream implements ZGBuildOutputStream
{
   private ZipWriter zipWriter;
   private MediaFiles mediaFileCollector;
   private MediaRegistry mediaRegistry;
   private MediaID mediaId;

   {
      mediaRegistry = null;
      mediaId = null;
   }

   public ZipBuildOutputStream(String baseName) throws FileNotFoundException {
      // The archive name and the media info file name both come from baseName with the same two
      // arguments, 1L and 1L.
      this.zipWriter = new ZipWriter(new ZipCreator(MediaFileNames.zipFileName(baseName, 1L, 1L), false));
      this.mediaRegistry = new MediaRegistry();
      this.mediaRegistry.setInfoFile(MediaFileNames.mediaInfoFileName(baseName, 1L, 1L));
      this.mediaFileCollector = new MediaFiles();
      // The ID is read once here, so every MediaFile this stream records carries the same MediaID.
      this.mediaId = this.mediaRegistry.getMediaInfo().getMediaId();
   }

   @Override
   public void writeFile(BuildZipEntry source) throws IOException {
      this.zipWriter.writeEntry(source);
      // The recorded size is read from the entry after writeEntry has returned.
      this.mediaFileCollector.addMediaFile(new MediaFile(source.getName(), source.getZipEntry().getSize(), this.mediaId));
   }

   @Override
   public void addInputStream(InputStream stream, BuildZipEntry source) throws ZipException, IOException {
      this.zipWriter.writeStream(stream, source.getZipEntry());
      // In speed-folder mode the collected entry hashes are attached to the media file and then reset
      if (PatternMatchingZipper.isSpeedFolder()) {
         this.mediaFileCollector.addMediaFile(new MediaFile(source.getName(), source.getZipEntry().getSize(), source.getSource(), this.mediaId, PatternMatchingZipper.getEntriesHash()));
         PatternMatchingZipper.getEntriesHash().clear();
      } else {
         this.mediaFileCollector.addMediaFile(new MediaFile(source.getName(), source.getZipEntry().getSize(), source.getSource(), this.mediaId));
      }

   }

   @Override
   public void addInputStream(InputStream stream, ZipEntry entry) throws ZipException, IOException {
      this.zipWriter.writeStream(stream, entry);
      this.mediaFileCollector.addMediaFile(new MediaFile(entry.getName(), entry.getSize(), this.mediaId));
   }

   @Override
   public void mergeInZip(ZipFile zipFile) throws ZipException, IOException {
      Enumeration entries = zipFile.entries();

      while(entries.hasMoreElements()) {
         ZipEntry entry = (ZipEntry)entries.nextElement();
         // Each entry's stream is closed in the finally block even if writing it fails; such a
         // failure stops the merge and skips the remaining entries.
         InputStream input = zipFile.getInputStream(entry);
         try {
            this.addInputStream(input, entry);
         } finally {
            input.close();
         }
      }

   }

   @Override
   public void close() throws IOException {
      this.zipWriter.finish();
      // Saves the MediaID into the directory that holds the archive, after finish has been called
      // on the zip writer.
      this.mediaRegistry.getMediaInfo().getMediaId().saveToDirectory(this.zipWriter.getFile().getParentFile());
   }

   @Override
   public void setNotifyWhenDuplicateEntries(boolean notify) {
      this.zipWriter.setNotifyWhenDuplicateEntries(notify);
   }

   @Override
   public boolean getNotifyWhenDuplicateEntries() {
      return this.zipWriter.getNotifyWhenDuplicateEntries();
   }

   @Override
   public void saveInstalledMedias(File file, BuildInfo info) throws IOException {
      this.mediaRegistry.saveInstalledMedias(file, info);
   }

   @Override
   public void saveMediaFiles(File file) throws IOException {
      this.mediaFileCollector.saveToDirectory(file);
   }

   @Override
   public void addDirectoryContents(String prefix, File directory) throws ZipException, IOException {
      // The directory must be a listable directory, because names is used without a null check.
      String[] names = directory.list();

      for(int i = 0; i < names.length; ++i) {
         File child = new PathFile(directory.getPath() + File.separator + names[i]);
         StringBuffer entryName = new StringBuffer(prefix + "/" + PathFile.getFileName(child));
         // The subdirectory's contents are added before its own entry. For prefix "a" and a
         // subdirectory "b" holding "c.txt", the order is "a/b/c.txt" and then "a/b".
         if (child.isDirectory()) {
            this.addDirectoryContents(entryName.toString(), child);
            StringBuffer dirPath = new StringBuffer(child.getAbsolutePath());
            // The trailing "/" makes the directory entry's source path end with a separator.
            dirPath.append("/");
            FileBuildZipEntry dirSource = new FileBuildZipEntry(entryName.toString(), 0, -1L, new File(dirPath.toString()));
            this.addFile(dirSource);
         } else {
            FileBuildZipEntry fileSource = new FileBuildZipEntry(entryName.toString(), 0, -1L, child);
            this.addFile(fileSource);
         }
      }

   }
}
