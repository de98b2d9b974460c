/*
 * Exercises BootstrapClassLoader directly: which loader defines a class under the loadByAppServer
 * and exceptions properties, native library lookup order, caching of missing resources, the
 * fallback to the registered FelixClassloader, and the static invoke helper. setFelixClassloader
 * and setInstance are static and shared, so the tests that change them restore the earlier value
 * in finally.
 */
package coldfusion.bootstrap;

import coldfusion.runtime.CFBigInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class BootstrapClassLoaderTest {

    @TempDir
    Path dir;

    private final ClassLoader parent = getClass().getClassLoader();

    /** Loads CFBigInteger through a loader over the main classes and tells whether it defined it. */
    private boolean definedByItself(String... keysAndValues) throws Exception {
        Properties props = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        URL classes = CFBigInteger.class.getProtectionDomain().getCodeSource().getLocation();
        // The test's own loader can also load CFBigInteger, so the result tells child-first
        // loading (the bootstrap loader defines the class) apart from parent-first loading (the
        // parent's class comes back).
        BootstrapClassLoader l = new BootstrapClassLoader(new URL[] {classes}, parent, props, null);
        return l.loadClass(CFBigInteger.class.getName()).getClassLoader() == l;
    }

    @Test
    void childFirstExceptForParentFirstPrefixesLessExceptions() throws Exception {
        // The first three characters of java.runtime.version form the key suffix. For example,
        // 21.0.2+13 gives "21.", so the keys become loadByAppServer_21. and exceptions_21.
        String version = System.getProperty("java.runtime.version").substring(0, 3);
        assertTrue(definedByItself());
        // A parent-first prefix covering coldfusion.runtime. hands the class to the parent.
        assertFalse(definedByItself("loadByAppServer", "java.,coldfusion.runtime."));
        // A matching exceptions prefix overrides the parent-first prefix coldfusion., so the class
        // is loaded child-first again.
        assertTrue(definedByItself("loadByAppServer", "coldfusion.", "exceptions", "coldfusion.runtime.CFBig"));
        // a version-specific key wins over the plain one, even when empty
        assertTrue(definedByItself("loadByAppServer", "coldfusion.", "loadByAppServer_" + version, ""));
        // The version-specific exceptions list replaces the plain one, so coldfusion. is no longer
        // excepted and the class goes to the parent.
        assertFalse(definedByItself("loadByAppServer", "coldfusion.", "exceptions", "coldfusion.",
                "exceptions_" + version, "java."));
    }

    @Test
    void findLibraryLooksInUpdatesFolderBeforeLibFolders() throws Exception {
        // The platform file name, for example libcfx.so on Linux or cfx.dll on Windows.
        String file = System.mapLibraryName("cfx");
        Path updates = Files.createDirectories(dir.resolve("updates"));
        Path lib = Files.createDirectories(dir.resolve("lib"));
        Files.createFile(lib.resolve(file));
        BootstrapClassLoader l = new BootstrapClassLoader(new URL[0], parent, new Properties(), updates.toString(),
                new Vector<>(List.of(dir.resolve("none").toString(), lib.toString())));
        assertEquals(lib.resolve(file).toString(), l.findLibrary("cfx"));
        Files.createFile(updates.resolve(file));
        assertEquals(updates.resolve(file).toString(), l.findLibrary("cfx"));
        assertNull(l.findLibrary("other"));
    }

    @Test
    void getResourceRemembersAMiss() throws Exception {
        URL[] urls = {dir.toUri().toURL()};
        BootstrapClassLoader l = new BootstrapClassLoader(urls, parent, new Properties(), null);
        assertNull(l.getResource("late.txt"));
        Files.writeString(dir.resolve("late.txt"), "x");
        // The miss was cached, so the file written afterwards stays invisible to this loader,
        // while a new loader finds it.
        assertNull(l.getResource("late.txt"));
        assertNotNull(new BootstrapClassLoader(urls, parent, new Properties(), null).getResource("late.txt"));
    }

    @Test
    void fallsBackToFelixAndDropsItsForeignTagClasses() throws Exception {
        String name = ProbeTag.class.getName();
        // The platform loader cannot see test classes, so with no FelixClassloader registered the
        // lookup fails.
        BootstrapClassLoader l = new BootstrapClassLoader(new URL[0], ClassLoader.getPlatformClassLoader(),
                new Properties(), null);
        assertThrows(ClassNotFoundException.class, () -> l.loadClass(name));
        // This FelixClassloader delegates to the test loader, so it returns the very ProbeTag
        // class the test sees.
        BootstrapClassLoader.setFelixClassloader(new FelixClassloader(parent) {});
        try {
            assertSame(ProbeTag.class, l.loadClass(name));
            assertTrue(l.modulesClassCache.containsKey(name));
            l.removeTagClasses();
            assertFalse(l.modulesClassCache.containsKey(name));
        } finally {
            BootstrapClassLoader.setFelixClassloader(null);
        }
    }

    @Test
    void invokeRunsUnderInstanceAndRestoresContextLoader() throws Exception {
        BootstrapClassLoader prev = BootstrapClassLoader.instance();
        BootstrapClassLoader l = new BootstrapClassLoader(new URL[0], parent, new Properties(), null);
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        Class[] sig = {String.class};
        BootstrapClassLoader.setInstance(l);
        try {
            // The returned context loader shows that it was set to the registered instance l for
            // the duration of the call.
            assertSame(l, BootstrapClassLoader.invoke(ProbeTag.class.getName(), sig, new Object[] {"x"}));
            assertSame(ctx, Thread.currentThread().getContextClassLoader());
            // An exception from the called method arrives wrapped in InvocationTargetException,
            // and the context loader is still restored afterwards.
            assertThrows(InvocationTargetException.class,
                    () -> BootstrapClassLoader.invoke(ProbeTag.class.getName(), sig, new Object[] {null}));
            assertSame(ctx, Thread.currentThread().getContextClassLoader());
        } finally {
            BootstrapClassLoader.setInstance(prev);
        }
    }

    /**
     * Reports the thread's context loader at call time and throws on null, giving invoke one path
     * that succeeds and one that fails.
     */
    public static class ProbeTag {
        public Object invoke(String s) {
            if (s == null) {
                throw new IllegalArgumentException();
            }
            return Thread.currentThread().getContextClassLoader();
        }
    }
}
