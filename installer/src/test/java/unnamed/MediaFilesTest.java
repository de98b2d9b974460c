/*
 * Tests MediaFiles in two ways. The first adds a record under a name that is already held and
 * checks that the two merge into one duplicate entry keeping both media IDs. The second saves to a
 * directory, loads the written MediaFiles.properties back and checks that each record keeps the
 * same text, random-access flag and duplicate flag.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zerog.resources.MediaID;

class MediaFilesTest
{
    @TempDir
    Path dir;

    @Test
    void repeatedNameMergesIntoOneDuplicateEntry()
    {
        MediaFiles files = new MediaFiles();
        // The first add of a new name returns null; the second add's return value is not checked.
        assertNull(files.addMediaFile(new MediaFile("lib/a.jar", 10, new MediaID("m1"))));
        files.addMediaFile(new MediaFile("lib/a.jar", 10, new MediaID("m2")));

        assertEquals(1, files.count());
        MediaFile merged = files.getMediaFile("lib/a.jar");
        assertTrue(merged.isDuplicateEntry());
        // The merged record lists its media IDs in the order they were added, m1 before m2, and
        // each MediaID prints in brackets.
        assertEquals("[[m1], [m2]]", merged.getMediaIds().toString());
    }

    @Test
    void savedFilesLoadBackWithTheSameRecords() throws Exception
    {
        Hashtable meta = new Hashtable();
        meta.put("MD5", "abc");
        MediaFiles files = new MediaFiles();
        // Only this record is marked random-access and carries metadata (MD5=abc), so the round
        // trip checks that both survive.
        files.addMediaFile(new MediaFile("lib/a.jar", 10, true, new MediaID("m1"), meta));
        files.addMediaFile(new MediaFile("lib/a.jar", 10, new MediaID("m2")));
        files.addMediaFile(new MediaFile("b.txt", 3, new MediaID("m1")));
        // The "new" folder does not exist yet, so the test needs saveToDirectory to create it
        // before writing MediaFiles.properties.
        files.saveToDirectory(dir.resolve("new").toFile());

        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(dir.resolve("new/MediaFiles.properties").toFile()))
        {
            p.load(in);
        }
        MediaFiles read = new MediaFiles(p);
        // Three adds name only two files, because the second lib/a.jar merges into the first.
        assertEquals(2, read.count());
        for (String name : new String[] { "lib/a.jar", "b.txt" })
        {
            MediaFile before = files.getMediaFile(name);
            MediaFile after = read.getMediaFile(name);
            assertEquals(before.toString(), after.toString());
            assertEquals(before.isRandomAccessRequired(), after.isRandomAccessRequired());
            assertEquals(before.isDuplicateEntry(), after.isDuplicateEntry());
        }
        assertTrue(read.getMediaFile("lib/a.jar").isDuplicateEntry());

        // records without metadata are saved again with empty metadata
        p.keySet().removeIf(key -> key.toString().endsWith(".FileMeta"));
        // This save asserts nothing: the test passes here as long as saveToDirectory does not
        // throw for records loaded without a FileMeta key.
        new MediaFiles(p).saveToDirectory(dir.resolve("again").toFile());
    }
}
