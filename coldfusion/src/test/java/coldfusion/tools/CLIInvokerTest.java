/*
 * Runs CLIInvoker.main on a tool class copied into a temporary jar and checks the line the tool
 * prints. That line shows the tool's arguments and whether it was loaded by the installed
 * BootstrapClassLoader, which is also the context loader. The test also checks the message printed
 * when no class name is given.
 */
package coldfusion.tools;

import coldfusion.bootstrap.BootstrapClassLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CLIInvokerTest {

    @TempDir
    Path dir;

    @Test
    void runsToolFromJarInQuotedClassPathFolder() throws Exception {
        // The tool's class file goes into a jar in a folder named in coldfusion.classPath, so the
        // bootstrap loader defines it child-first from there.
        String entry = "coldfusion/tools/EchoTool.class";
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("tool.jar")));
             InputStream in = getClass().getClassLoader().getResourceAsStream(entry)) {
            jar.putNextEntry(new JarEntry(entry));
            in.transferTo(jar);
        }
        // The class path lists the jar's folder in double quotes, followed by an entry that does
        // not exist, and the run is still expected to succeed.
        System.setProperty("coldfusion.classPath", "\"" + dir + "\",missing");
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        try {
            assertEquals("[a, b] true true true", run("EchoTool", "a", "b"));
            assertEquals("CommandLineInvoker must have at least one arg, which is the name of the class to invoke", run());
        } finally {
            // The property, the context loader and the bootstrap instance are all reset so other
            // tests do not pick up this loader.
            System.clearProperty("coldfusion.classPath");
            Thread.currentThread().setContextClassLoader(ctx);
            BootstrapClassLoader.setInstance(null);
        }
    }

    /**
     * Captures what main prints by swapping System.out and restoring it in finally; trim drops the
     * newline that println adds.
     */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            CLIInvoker.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString().trim();
    }
}
