/*
 * Keeps one BootstrapClassLoader, created by the first init call and reused after that. init turns
 * each existing coldfusion.classPath entry into URLs and reads tomcat.properties through this
 * class's own loader. It passes both, along with the updates folder and the coldfusion.libPath
 * entries, to the new loader and registers it with BootstrapClassLoader.setInstance.
 * initServletClass and initFilterClass depend on that order: before init, loader is null and
 * create fails with NullPointerException. Each delegate is instantiated through the bootstrap
 * loader and initialized with it as the thread's context loader.
 */
package coldfusion.bootstrap;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds the web application's BootstrapClassLoader once, from the comma-separated
 * coldfusion.classPath and coldfusion.libPath system properties and tomcat.properties, and creates
 * the servlets and filters that BootstrapServlet and BootstrapFilter delegate to through it. Its
 * static path helpers are also used by CLIInvoker, which runs without the servlet API.
 */
public class ClassloaderHelper {

    private static final ClassloaderHelper INSTANCE = new ClassloaderHelper();

    /**
     * Null until init runs. It is written only inside synchronized init but read without locking
     * by getClassLoader and create.
     */
    private BootstrapClassLoader loader;

    public static ClassloaderHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void init(ServletContext context) {
        // Later calls keep the first loader and ignore their own context, whichever servlet or
        // filter makes them.
        if (loader != null) {
            return;
        }
        List<URL> classpath = new ArrayList<>();
        String updatesDir = null;
        for (String tok : tokens(System.getProperty("coldfusion.classPath"))) {
            File entry = new File(tok);
            // Entries that do not exist are dropped without any log line.
            if (!entry.exists()) {
                continue;
            }
            if (tok.endsWith("/updates")) {
                updatesDir = entry.getAbsolutePath();
                addUpdatesToClassPath(entry, classpath);
                continue;
            }
            // A folder contributes its sorted jars first and then itself, while a plain file
            // contributes only itself. For example, /cf/lib holding b.jar and a.jar gives a.jar,
            // b.jar, /cf/lib/.
            if (entry.isDirectory()) {
                classpath.addAll(getJarsInDir(entry));
            }
            classpath.add(toURL(entry));
        }
        ClassLoader parent = ClassloaderHelper.class.getClassLoader();
        Properties props = new Properties();
        // A missing tomcat.properties leaves props empty. A read error is logged, and init goes on
        // with whatever was loaded.
        try (InputStream in = parent.getResourceAsStream("tomcat.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            context.log("Unable to read tomcat.properties", e);
        }
        URL[] urls = classpath.toArray(new URL[0]);
        loader = new BootstrapClassLoader(urls, parent, props, updatesDir,
                new Vector<>(tokens(System.getProperty("coldfusion.libPath"))));
        BootstrapClassLoader.setInstance(loader);
        context.log("BootstrapClassLoader class path: " + Arrays.toString(urls));
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public Servlet initServletClass(String className, ServletConfig config) throws ServletException {
        Servlet servlet = create(className, Servlet.class);
        initUnderLoader(() -> servlet.init(config));
        return servlet;
    }

    public Filter initFilterClass(String className, FilterConfig config) throws ServletException {
        Filter filter = create(className, Filter.class);
        initUnderLoader(() -> filter.init(config));
        return filter;
    }

    /**
     * Strips surrounding white space and double quotes from a path entry.
     */
    public static String removeQuotes(String s) {
        s = s.trim();
        // The length check leaves a lone double quote as it is, and only one pair of quotes is
        // removed. For example, '  "/opt/cf lib" ' gives /opt/cf lib.
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Adds the jars of the updates folder and then the folder itself to the class path.
     */
    public static void addUpdatesToClassPath(File updatesDir, List<URL> classpath) {
        classpath.addAll(getJarsInDir(updatesDir));
        classpath.add(toURL(updatesDir));
    }

    /**
     * Returns the URLs of the jars in a folder, sorted by name.
     */
    public static List<URL> getJarsInDir(File dir) {
        List<URL> jars = new ArrayList<>();
        // The .jar match ignores case. listFiles returns null when dir is not a readable folder,
        // which yields an empty list.
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));
        if (files != null) {
            // Sorting by path name makes the class path order independent of the order in which
            // the folder is listed.
            Arrays.sort(files);
            for (File f : files) {
                jars.add(toURL(f));
            }
        }
        return jars;
    }

    private static List<String> tokens(String value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            // StringTokenizer skips empty fields between commas, and each remaining token is
            // trimmed and unquoted. For example, a, "b c",,d gives a, b c, d.
            StringTokenizer st = new StringTokenizer(value, ",");
            while (st.hasMoreTokens()) {
                list.add(removeQuotes(st.nextToken()));
            }
        }
        return list;
    }

    private static URL toURL(File f) {
        try {
            return f.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    private <T> T create(String className, Class<T> type) {
        try {
            // A missing class, a missing or inaccessible no-arg constructor, a constructor that
            // throws (arriving as InvocationTargetException) and a class of the wrong type all
            // become IllegalArgumentException.
            return type.cast(loader.loadClass(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Unable to create " + className, e);
        }
    }

    /**
     * Lets the init lambdas throw the checked ServletException, which Runnable does not allow.
     */
    private interface Init {
        void run() throws ServletException;
    }

    /** Runs a delegate's init with the bootstrap loader as the context loader. */
    private void initUnderLoader(Init init) throws ServletException {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // Code that looks up classes or resources through the context loader during init therefore
        // sees the bootstrap loader.
        thread.setContextClassLoader(loader);
        try {
            init.run();
        } finally {
            // Restored in finally, so a failing init does not leave the calling thread on the
            // bootstrap loader.
            thread.setContextClassLoader(old);
        }
    }
}
