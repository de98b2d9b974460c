/*
 * Tests ZipBuildOutputStream and MetadataOutputStream. The first test builds an archive from a
 * temporary tree in which two files share their content and then checks several things. It checks
 * the entry names and that the shared content is stored once while the other copy is empty. It
 * checks that the MD5 metadata in each entry's extra field matches for equal content and differs
 * otherwise, and that each entry's reported size matches the bytes read. It also checks that the
 * saved MediaFiles.properties lists all four entries. The second test round-trips metadata through
 * encodeMetadata and decodeMetadata and checks how decoding treats extra data it did not write.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipBuildOutputStreamTest
{
    @TempDir
    Path dir;

    @Test
    void buildWritesRepeatedContentOnceAndRecordsEveryEntry() throws Exception
    {
        Path src = Files.createDirectories(dir.resolve("src/sub"));
        Files.writeString(dir.resolve("src/a.txt"), "same content");
        Files.writeString(dir.resolve("src/b.txt"), "same content");
        Files.writeString(src.resolve("c.txt"), "nested");
        Path out = Files.createDirectories(dir.resolve("out"));

        // The argument is the output base path out/payload; after close the test expects the
        // archive at out/payload_1_1.zip.
        ZipBuildOutputStream build = new ZipBuildOutputStream(out.resolve("payload").toString());
        // Entry names get the "payload/" prefix, and the sub folder gets its own entry
        // "payload/sub/", which is why four entries are expected from three files.
        build.addDirectoryContents("payload", dir.resolve("src").toFile());
        build.close();
        // The media file records are saved only after close, into the same out folder as the
        // archive.
        build.saveMediaFiles(out.toFile());

        File archive = out.resolve("payload_1_1.zip").toFile();
        try (ZipFile zip = new ZipFile(archive))
        {
            TreeSet<String> names = new TreeSet<String>();
            zip.stream().forEach(e -> names.add(e.getName()));
            // A TreeSet sorts the names, so the comparison does not depend on the order the
            // entries were written in.
            assertEquals("[payload/a.txt, payload/b.txt, payload/sub/, payload/sub/c.txt]", names.toString());

            ZipEntry a = zip.getEntry("payload/a.txt");
            ZipEntry b = zip.getEntry("payload/b.txt");
            // "same content" is 12 bytes; a sum of 12 together with a minimum of 0 means one entry
            // holds all 12 bytes and the other holds none.
            assertEquals(12, a.getSize() + b.getSize(), "one copy holds the content, the other is empty");
            assertEquals(0, Math.min(a.getSize(), b.getSize()));
            String md5 = (String)MetadataOutputStream.decodeMetadata(a).get("MD5");
            // An MD5 digest is 16 bytes, which is 32 characters in hex.
            assertEquals(32, md5.length());
            assertEquals(md5, MetadataOutputStream.decodeMetadata(b).get("MD5"));
            assertNotEquals(md5, MetadataOutputStream.decodeMetadata(zip.getEntry("payload/sub/c.txt")).get("MD5"));
        }

        // ZipInputStream reads the entries in sequence rather than through the central directory
        // that ZipFile uses, so this compares the size reported for each entry with the number of
        // bytes actually read from it.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive)))
        {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null)
                assertEquals(in.readAllBytes().length, e.getSize(), "size in the local header of " + e.getName());
        }

        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(out.resolve("MediaFiles.properties").toFile()))
        {
            p.load(in);
        }
        MediaFiles read = new MediaFiles(p);
        assertEquals(4, read.count());
        // "nested" is 6 bytes, so the saved record keeps the real file size.
        assertEquals(6, read.getMediaFile("payload/sub/c.txt").getFileSize());
    }

    @Test
    void metadataRoundTripAndForeignExtraData() throws Exception
    {
        ZipEntry entry = new ZipEntry("x");
        entry.setExtra(MetadataOutputStream.encodeMetadata("0123abcd"));
        Hashtable meta = MetadataOutputStream.decodeMetadata(entry);
        assertEquals("0123abcd", meta.get("MD5"));
        // Metadata written from a digest alone marks the entry as not a duplicate container.
        assertEquals(Boolean.FALSE, meta.get("DUP_CONTAINER"));

        entry.setExtra(MetadataOutputStream.encodeMetadata(null));
        // A null digest is encoded so that it decodes as the empty string, not as a missing key.
        assertEquals("", MetadataOutputStream.decodeMetadata(entry).get("MD5"));

        // Data that is no serialized object: the metadata comes from the name, which holds none.
        entry.setExtra(new byte[] { 0x55, 0x54, 4, 0, 1, 2, 3, 4 });
        assertTrue(MetadataOutputStream.decodeMetadata(entry).isEmpty());

        // A serialized object of another class is refused.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(bytes))
        {
            o.writeObject(new ArrayList<String>());
        }
        byte[] data = bytes.toByteArray();
        // This builds a ZIP extra field by hand: two header-ID bytes, then a little-endian length
        // in bytes 2 and 3, here only in the low byte, which holds while the serialized list is
        // shorter than 256 bytes; the data follows from byte 4.
        byte[] extra = new byte[data.length + 4];
        extra[0] = 0x47;
        extra[1] = 0x5A;
        extra[2] = (byte)data.length;
        System.arraycopy(data, 0, extra, 4, data.length);
        entry.setExtra(extra);
        // Unlike the unreadable data above, which decodes to an empty table, a readable object of
        // the wrong class surfaces as an IOException.
        assertThrows(IOException.class, () -> MetadataOutputStream.decodeMetadata(entry));
    }
}
