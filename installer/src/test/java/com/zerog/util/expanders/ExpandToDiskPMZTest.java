/*
 * Tests ExpandToDiskPMZ and its duplicate handling. Payloads are built with ZipBuildOutputStream
 * or storedZip, expanded to disk, and the files compared with their sources. DuplicateStream is
 * driven through the shared DuplicateManager, whose entries the tests register by MD5 key. The
 * common temporary folder is cleared after all tests.
 */
package com.zerog.util.expanders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zerog.ia.installer.Delete;
import com.zerog.ia.installer.actions.PatternMatchingZipper;
import com.zerog.util.TemporaryDirectory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.DuplicateManager;
import unnamed.DuplicateStream;
import unnamed.PermissionHandler;
import unnamed.TargetCheck;
import unnamed.ZipBuildOutputStream;

class ExpandToDiskPMZTest {

    @TempDir
    Path dir;

    @AfterAll
    static void removeDuplicatesFolder() throws Exception {
        // The expansions leave files in the common temporary folder and in auto-delete instances,
        // so both are removed once all tests end.
        Delete.deleteDirectory(TemporaryDirectory.getCommonInstance());
        TemporaryDirectory.wipeOutAutoDeleteInstances();
    }

    /** One STORED entry (a ZipInputStream knows its size) whose extra block holds the metadata. */
    static byte[] storedZip(String name, byte[] content, String key, String value) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(data)) {
            // The metadata is one serialized Hashtable with a single key and value.
            out.writeObject(new Hashtable<>(Map.of(key, value)));
        }
        ZipEntry entry = new ZipEntry(name);
        // The extra block is a two-byte ID, a two-byte length and the data, little-endian as zip
        // requires, hence the size plus 4.
        entry.setExtra(ByteBuffer.allocate(data.size() + 4).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0x5A47).putShort((short) data.size()).put(data.toByteArray()).array());
        CRC32 crc = new CRC32();
        crc.update(content);
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // refuses it.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCrc(crc.getValue());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(entry);
            out.write(content);
        }
        return bytes.toByteArray();
    }

    @Test
    void builtArchiveWithDuplicatesExpandsToEqualFiles() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/sub"));
        // Two files with the same 15000 bytes, so the build sees one content twice.
        byte[] same = "the same content in two files\n".repeat(500).getBytes();
        Files.write(dir.resolve("src/one.txt"), same);
        Files.write(dir.resolve("src/sub/two.txt"), same);
        Files.writeString(src.resolve("three.txt"), "unique");
        ZipBuildOutputStream build = new ZipBuildOutputStream(dir.resolve("payload").toString());
        build.addDirectoryContents("", dir.resolve("src").toFile());
        build.close();

        ExpandToDiskPMZ expander = new ExpandToDiskPMZ();
        expander.setPermissionHandler(new PermissionHandler());
        // With base name payload, media 1 and part 1, MediaFileNames gives payload_1_1.zip.
        try (InputStream in = new FileInputStream(dir.resolve("payload_1_1.zip").toFile())) {
            expander.expand(in, dir + File.separator, "out", null);
        }
        // three.txt was written into src/sub, so it comes out as sub/three.txt.
        for (String name : new String[] { "one.txt", "sub/two.txt", "sub/three.txt" }) {
            assertArrayEquals(Files.readAllBytes(dir.resolve("src/" + name)), Files.readAllBytes(dir.resolve("out/" + name)), name);
        }
    }

    @Test
    void targetCheckWithoutAStoredTimeComparesTheHeaderTime() throws Exception {
        Files.createDirectories(dir.resolve("src"));
        Files.writeString(dir.resolve("src/a.txt"), "new").toFile().setLastModified(ExpandToDiskZipTest.ENTRY_TIME);
        ZipBuildOutputStream build = new ZipBuildOutputStream(dir.resolve("payload").toString());
        build.addDirectoryContents("", dir.resolve("src").toFile());
        build.close();
        Path mine = Files.writeString(Files.createDirectories(dir.resolve("out")).resolve("a.txt"), "mine");
        ExpandToDiskPMZ expander = new ExpandToDiskPMZ();
        expander.setPermissionHandler(new PermissionHandler());
        expander.setTargetCheck(new TargetCheck(TargetCheck.OVERWRITE_OLDER));
        // The existing file is 10 s newer, then 10 s older, than the source time; only the older
        // one is replaced by "new".
        for (long existing : new long[] { ExpandToDiskZipTest.ENTRY_TIME + 10000, ExpandToDiskZipTest.ENTRY_TIME - 10000 }) {
            mine.toFile().setLastModified(existing);
            try (InputStream in = new FileInputStream(dir.resolve("payload_1_1.zip").toFile())) {
                expander.expand(in, dir + File.separator, "out", null);
            }
            assertEquals(existing > ExpandToDiskZipTest.ENTRY_TIME ? "mine" : "new", Files.readString(mine));
        }
    }

    @Test
    void permissionInTheMetadataIsApplied() throws Exception {
        byte[] zip = storedZip("run.sh", "echo\n".getBytes(), PatternMatchingZipper.kPermissionKey, "750");
        ExpandToDiskPMZ expander = new ExpandToDiskPMZ();
        expander.setPermissionHandler(new PermissionHandler());
        expander.extractStream(new ByteArrayInputStream(zip), dir + File.separator, true, null, false, false);
        // Octal 750 gives owner rwx, group r-x and nothing for others.
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("run.sh"))));
    }

    @Test
    void restoredDuplicatesOfANestedArchiveServeEmptyRepeats() throws Exception {
        byte[] content = "cached".getBytes();
        byte[] nested = storedZip("inner.txt", content, PatternMatchingZipper.kMD5, "md5-nested");
        // Clears the shared manager, then records the MD5 key with the content length and the name
        // of the archive that holds it.
        DuplicateManager.getInstance().reset();
        DuplicateManager.getInstance().addEntry("md5-nested", content.length, "inner.zip");

        DuplicateStream container = new DuplicateStream("outer.zip", new ZipEntry("inner.zip"), null, new ByteArrayInputStream(nested), nested.length, true);
        container.restoreDuplicates();
        // The repeat's own stream is empty, so the bytes it reads must come from the copy restored
        // from the nested archive.
        DuplicateStream repeat = new DuplicateStream(null, new ZipEntry("copy.txt"), "md5-nested", InputStream.nullInputStream(), 0, true);
        assertArrayEquals(content, repeat.readAllBytes());
        repeat.close();

        DuplicateStream.deleteTempDir();
        assertFalse(DuplicateStream.getTempDir().exists());
    }

    @Test
    void anOriginalWhoseCopyFailedIsCopiedAgainInFull() throws Exception {
        byte[] content = "original content".getBytes();
        DuplicateManager.getInstance().addEntry("md5-broken", content.length, null);
        // The stream yields five bytes and then fails, so the first constructor gets only part of
        // the original.
        InputStream breaksAfterFiveBytes = new SequenceInputStream(new ByteArrayInputStream(content, 0, 5), new InputStream() {
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });
        assertThrows(IOException.class, () -> new DuplicateStream(null, new ZipEntry("a.txt"), "md5-broken", breaksAfterFiveBytes, content.length, true));
        // The second attempt, over the full stream, must give all bytes; the part kept from the
        // failed copy is not served.
        try (DuplicateStream again = new DuplicateStream(null, new ZipEntry("a.txt"), "md5-broken", new ByteArrayInputStream(content), content.length, true)) {
            assertArrayEquals(content, again.readAllBytes());
        }
    }
}
