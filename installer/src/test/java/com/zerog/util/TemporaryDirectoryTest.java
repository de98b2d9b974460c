/*
 * Tests TemporaryDirectory: which system folder it picks when java.io.tmpdir is empty, and how the
 * instances it creates are named, placed and removed. The first test runs this class's main in a
 * child JVM, so the empty property and TMPDIR are in force from the JVM's start.
 */
package com.zerog.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemporaryDirectoryTest {

    /** Run in a child JVM with an empty java.io.tmpdir: prints the folder chosen. */
    public static void main(String[] args) {
        System.out.println(TemporaryDirectory.getSystemInstance().getPath());
    }

    @Test
    void emptyTmpdirPropertyFallsBackToTmpdirVariable(@TempDir Path dir) throws Exception {
        // The class path holds only the class under test and this test, from where each was
        // loaded.
        String classPath = location(TemporaryDirectory.class) + File.pathSeparator + location(TemporaryDirectoryTest.class);
        // "-Djava.io.tmpdir=" sets the property to the empty string.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.io.tmpdir=", "-cp", classPath, TemporaryDirectoryTest.class.getName());
        pb.environment().put("TMPDIR", dir.toString());
        // Discarding stderr leaves only the printed path on stdout to compare.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(dir.toString(), out);
    }

    private static String location(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @Test
    void instancesAreUniqueAndWipedOut() throws Exception {
        // Two default instances, both removed by wipeOutAutoDeleteInstances, and one made with
        // false, which it leaves.
        TemporaryDirectory a = TemporaryDirectory.createInstance();
        TemporaryDirectory b = TemporaryDirectory.createInstance();
        TemporaryDirectory kept = TemporaryDirectory.createInstance(false);
        try {
            assertNotEquals(a, b);
            assertTrue(a.getName().matches("\\d{6}\\.tmp"), a.getName());
            assertEquals(new File(TemporaryDirectory.getSystemInstance().getAbsolutePath()), a.getParentFile());
            Files.writeString(new File(a, "f.txt").toPath(), "x");
            assertTrue(new File(b, "sub").mkdir());
            File unique = a.createUniqueTemporaryFile("pre");
            // The unique name is only reserved, not created: four digits after the prefix, and no
            // file on disk yet.
            assertTrue(unique.getName().matches("pre\\d{4}\\.tmp") && !unique.exists(), unique.getName());

            // Removes the folders together with their contents: a file in a and a subfolder in b.
            TemporaryDirectory.wipeOutAutoDeleteInstances();
            assertFalse(a.exists());
            assertFalse(b.exists());
            assertTrue(kept.isDirectory());
        } finally {
            // The kept folder is still empty, so a plain delete removes it.
            kept.delete();
        }
    }
}
