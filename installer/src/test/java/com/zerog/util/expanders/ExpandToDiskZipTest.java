/*
 * Tests ExpandToDiskZip on archives built in memory by zip, whose entries all carry ENTRY_TIME. It
 * checks the files written and the order of listener calls, a refused entry outside the target, a
 * TargetCheck that keeps a newer file, and the three timestamp modes. Each test expands into the
 * out folder of its own temporary folder.
 */
package com.zerog.util.expanders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.BytesWrittenEvent;
import unnamed.TargetCheck;

class ExpandToDiskZipTest {

    /**
     * The zip header stores time in two-second steps, so this value reads back exactly.
     */
    static final long ENTRY_TIME = 978307200000L; // 2001-01-01, a whole even second

    @TempDir
    Path dir;

    /**
     * Arguments alternate name and content, and the default DEFLATED method is used. A name ending
     * in "/", such as "empty/", is a folder entry.
     */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                ZipEntry entry = new ZipEntry(namesAndContents[i]);
                entry.setTime(ENTRY_TIME);
                out.putNextEntry(entry);
                out.write(namesAndContents[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** The existing folder to expand into, with its trailing separator. */
    private String target() throws IOException {
        // createDirectories also succeeds when out already exists, so target() can be called
        // again.
        return Files.createDirectories(dir.resolve("out")) + File.separator;
    }

    @Test
    void expandsPlainZipAndTellsTheListener() throws Exception {
        List<String> logged = new ArrayList<>();
        ExpandToDiskZip expander = new ExpandToDiskZip();
        expander.addExpandListener(new ExpandListener() {
            public void writeFilePathToInstallerLog(String path, boolean isDirectory, boolean f, boolean d, boolean e) {
                logged.add(path);
            }

            public void bytesWritten(BytesWrittenEvent event) {
                logged.add("bytes " + event.getBytesWritten());
            }
        });
        // out is created before the expansion, so it is never logged; only the folders the
        // expander creates are.
        target();
        expander.expand(new ByteArrayInputStream(zip("a.txt", "alpha", "sub/deep/b.txt", "beta", "empty/", "")), dir + File.separator, "out", null);

        assertEquals("alpha", Files.readString(dir.resolve("out/a.txt")));
        assertEquals("beta", Files.readString(dir.resolve("out/sub/deep/b.txt")));
        assertTrue(Files.isDirectory(dir.resolve("out/empty")));
        // Each file is logged before its byte count, and out/sub and out/sub/deep are logged
        // before b.txt; "bytes 5" is the length of alpha.
        assertEquals(List.of(dir.resolve("out/a.txt").toString(), "bytes 5", dir.resolve("out/sub").toString(),
                dir.resolve("out/sub/deep").toString(), dir.resolve("out/sub/deep/b.txt").toString(), "bytes 4",
                dir.resolve("out/empty").toString()), logged);
    }

    @Test
    void entryOutsideTheTargetIsRefusedAndTheRestExpand() throws Exception {
        // ../evil.txt would land beside out; it is not written, and ok.txt after it still expands.
        new ExpandToDiskZip().extractStream(new ByteArrayInputStream(zip("../evil.txt", "x", "ok.txt", "fine")), target(), true, null, false, false);
        assertFalse(Files.exists(dir.resolve("evil.txt")));
        assertEquals("fine", Files.readString(dir.resolve("out/ok.txt")));
    }

    @Test
    void targetCheckSkipsAnExistingNewerFile() throws Exception {
        // Written now, a.txt is newer than ENTRY_TIME, so OVERWRITE_OLDER keeps it, while b.txt,
        // which does not yet exist, is installed.
        Path file = Files.writeString(Path.of(target(), "a.txt"), "mine");
        ExpandToDiskZip expander = new ExpandToDiskZip();
        expander.setTargetCheck(new TargetCheck(TargetCheck.OVERWRITE_OLDER));
        expander.extractStream(new ByteArrayInputStream(zip("a.txt", "new", "b.txt", "other")), target(), true, null, false, false);
        assertEquals("mine", Files.readString(file));
        assertEquals("other", Files.readString(dir.resolve("out/b.txt")));

        // Now 10 s older than the entry time, the file is replaced.
        file.toFile().setLastModified(ENTRY_TIME - 10000);
        expander.extractStream(new ByteArrayInputStream(zip("a.txt", "new")), target(), true, null, false, false);
        assertEquals("new", Files.readString(file));
    }

    @Test
    void timestampModes() throws Exception {
        long before = System.currentTimeMillis() - 5000;
        long overridden = 1234567890000L;
        // Each mode writes its own file, m0 to m2: mode 0 gives the time of writing, mode 1 the
        // entry's header time and mode 2 the overridden value.
        for (int mode = 0; mode < 3; mode++) {
            ExpandToDiskZip expander = new ExpandToDiskZip();
            expander.setTimestampMode(mode);
            expander.setOverriddenTimestamp(overridden);
            expander.extractStream(new ByteArrayInputStream(zip("m" + mode, "t")), target(), true, null, false, false);
        }
        // The five-second margin in before allows for coarse file-system times.
        assertTrue(new File(target(), "m0").lastModified() >= before);
        assertEquals(ENTRY_TIME, new File(target(), "m1").lastModified());
        assertEquals(overridden, new File(target(), "m2").lastModified());
    }
}
