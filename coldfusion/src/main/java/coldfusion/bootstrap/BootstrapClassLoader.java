/*
 * Loads classes through a URL class loader that caches every class it resolves and picks, per
 * class name, whether the parent or its own URLs are tried first, using name-prefix lists read
 * from the supplied properties. A name matching a deferToSuper prefix and no exceptionList prefix
 * goes parent-first; any other name goes own-URLs-first. A class that neither path finds is then
 * sought in a static Felix module loader, which has its own cache. Native libraries are sought in
 * the updates directory, then the lib directories, then the default lookup. Resources, including
 * failed lookups, are cached by name.
 */
package coldfusion.bootstrap;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class BootstrapClassLoader extends URLClassLoader {

    /**
     * Shared loader that invoke makes the thread's context loader; null until setInstance is
     * called.
     */
    private static BootstrapClassLoader instance;

    Properties properties = new Properties();
    /**
     * Name prefixes loaded parent-first; null when no property is set, which isStrInList treats as
     * an empty list.
     */
    String[] deferToSuper;
    /**
     * Prefixes that cancel a deferToSuper match, sending those names back to own-URLs-first
     * loading.
     */
    String[] exceptionList;
    String Path;

    /**
     * Classes found by findClass or the parent, keyed by binary name; entries leave only through
     * removeTagClasses.
     */
    Map<String, Class> classCache = new ConcurrentHashMap<>();
    /**
     * Classes found by the Felix loader; checked only after both normal paths have failed.
     */
    Map<String, Class> modulesClassCache = new ConcurrentHashMap<>();

    ClassLoader parentClassLoader = null;
    String updatesDirectory = null;
    String[] libDirs = null;

    /**
     * Values may be null, which records that a name was looked up and not found.
     */
    private Map<String, URL> resourceCache = Collections.synchronizedMap(new HashMap<>());

    public static String PATH_SEP = System.getProperty("path.separator");
    public static String FILE_SEP = System.getProperty("file.separator");

    public BootstrapClassLoader(URL[] urls, ClassLoader parent, Properties props, String updateDir, Vector libDirectories) {
        super(urls, parent);
        init(parent, updateDir, props, libDirectories);
    }

    private void init(ClassLoader parent, String updateDir, Properties props, Vector libDirectories) {
        parentClassLoader = parent;
        updatesDirectory = updateDir;
        properties = props;

        // Only the first three characters are used, so "1.8.0_292" gives "1.8" and the key
        // "loadByAppServer_1.8".
        String vmVersion = (String) System.getProperties().get("java.runtime.version");
        vmVersion = vmVersion.substring(0, 3);

        // A version-specific key overrides the generic one; either value is a comma-separated
        // prefix list.
        String propValue = properties.getProperty("loadByAppServer_" + vmVersion);
        if (propValue == null) {
            propValue = properties.getProperty("loadByAppServer");
        }
        if (propValue != null) {
            deferToSuper = split(propValue, ",");

        }

        propValue = properties.getProperty("exceptions_" + vmVersion);
        if (propValue == null) {
            propValue = properties.getProperty("exceptions");
        }
        if (propValue != null) {
            exceptionList = split(propValue, ",");
        }
        // Each Vector element must be a String, or the cast throws ClassCastException.
        if (libDirectories != null) {
            libDirs = new String[libDirectories.size()];
            for (int i = 0; i < libDirectories.size(); i++) {
                libDirs[i] = (String) libDirectories.get(i);
            }
        }
    }

    public BootstrapClassLoader(URL[] urls, ClassLoader parent, Properties props, Vector libDirectories) {
        super(urls, parent);
        init(parent, null, props, libDirectories);
    }

    /**
     * Tokens are trimmed, and StringTokenizer skips empty ones, so "a, b,,c" gives ["a","b","c"].
     */
    private String[] split(String line, String sep) {
        if (sep == null) {
            sep = ",";
        }

        StringTokenizer st = new StringTokenizer(line, sep, false);
        int number = st.countTokens();

        List<String> list = new ArrayList<>(number);
        for (int i = 0; i < number; i++) {
            list.add(i, st.nextToken().trim());
        }
        return list.toArray(new String[0]);
    }

    /**
     * Matches by prefix, not equality, so "javax." matches "javax.servlet.Filter".
     */
    private boolean isStrInList(String name, String[] listStrings) {
        boolean retValue = false;
        if (listStrings != null) {
            for (int i = 0; i < listStrings.length; i++) {
                if (name.startsWith(listStrings[i])) {
                    retValue = true;
                    break;
                }
            }
        }
        return retValue;
    }

    // override the findLibrary method
    @Override
    public String findLibrary(String libName) {

        // Check if there first is a library in the updates directory
        if (updatesDirectory != null && libName != null) {
            // A library in the updates directory wins over every other location, e.g. "foo" maps
            // to "libfoo.so" on Linux.
            String mappedLibName = System.mapLibraryName(libName);
            String path = updatesDirectory + FILE_SEP + mappedLibName;

            final File file = new File(path);
            // The existence check runs as a privileged action so the file test is made with this
            // class's own permissions.
            String updateName = (String) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    String absPath = null;
                    if (file.exists()) {
                        absPath = file.getAbsolutePath();
                    }
                    return absPath;
                }
            });
            if (updateName != null) {
                return updateName;
            }

        }

        if (libDirs != null) {
            String mappedLibName = System.mapLibraryName(libName);

            // Loop through the directories looking for this file
            for (int i = 0; i < libDirs.length; i++) {
                String path = libDirs[i];
                // Adds a separator when missing so "lib" and "lib/" both yield "lib/libfoo.so".
                if (!path.endsWith(File.separator)) {
                    path = path + File.separator;
                }

                path = path + mappedLibName;

                File file = new File(path);
                if (file.exists()) {
                    return file.getAbsolutePath();
                }
            }
        }

        // if not found, throw it back to the parent
        return super.findLibrary(libName);
    }
    /**
     * With deferToSuper ["javax."] and exceptionList ["javax.foo."], "javax.servlet.X" gives true
     * and "javax.foo.Y" gives false.
     */
    private boolean delegateToSuper(String name) {
        return (isStrInList(name, deferToSuper) && (!isStrInList(name, exceptionList)));
    }

    /**
     * Static, so every instance shares one module loader; while null the Felix step is skipped.
     */
    private static FelixClassloader felixClassLoader = null;

    public static void setFelixClassloader(FelixClassloader fcl) {
        felixClassLoader = fcl;
    }

    /**
     * Drops cached "…Tag" classes not defined by a BootstrapClassLoader or FelixClassloader, so
     * their next load repeats the lookup.
     */
    public void removeTagClasses()
    {
            classCache.entrySet().removeIf(e -> (e.getKey().endsWith("Tag")) && (!(e.getValue().getClassLoader() instanceof BootstrapClassLoader))); 
            modulesClassCache.entrySet().removeIf(e -> (e.getKey().endsWith("Tag")) && (!(e.getValue().getClassLoader() instanceof FelixClassloader))); 
    }

    /**
     * Drops module-cache entries whose name contains "quartz" and whose defining loader is not a
     * FelixClassloader.
     */
    public void removeQuartzClasses()
    {
        modulesClassCache.entrySet().removeIf(e -> (e.getKey().contains("quartz")) && (!(e.getValue().getClassLoader() instanceof FelixClassloader)));
    }
    
    public void removeORMClasses()
    {
        modulesClassCache.entrySet().removeIf(e -> (e.getKey().contains("hibernate"))  && (!(e.getValue().getClassLoader() instanceof FelixClassloader)));
    }
    
    public void removeDerbyClasses()
    {
        modulesClassCache.entrySet().removeIf(e -> (e.getKey().contains("derby")) && (!(e.getValue().getClassLoader() instanceof FelixClassloader)));
    }
    
    
    /**
     * A cache hit returns at once and skips resolveClass, even when resolveIt is true.
     */
    @Override
    protected Class loadClass(String name, boolean resolveIt) throws ClassNotFoundException {
        Class c = null;

        // This first read is outside the lock; the cache is a concurrent map. Misses are rechecked
        // inside the synchronized block below.
        c = classCache.get(name);

        if (c != null) {
            return c;
        }
        if (c == null) {
            // Locks on this, so all misses on one loader run one at a time; the second get catches
            // a class cached by another thread while this one waited.
            synchronized (this) {
                c = classCache.get(name);
                if (c == null) {
                    if (delegateToSuper(name)) {
                        // delegate to the parent first and try to find class in appserver zone
                        try {
                            c = parentClassLoader.loadClass(name);
                        } catch (ClassNotFoundException cnfe) {
                            // If findClass also fails here, its ClassNotFoundException leaves the
                            // method, so parent-first names never reach the Felix step.
                            c = findClass(name);
                        }
                    } else {
                        // Try to find the class in my own classpath first.
                        try {
                            c = findClass(name);
                        } catch (ClassNotFoundException e) {
                            // If the class is not found...
                            // Then look for it in the parent classloader's zone
                            try {
                                // A parent failure is turned into null so that the Felix step
                                // below can still run.
                                c = parentClassLoader.loadClass(name);
                            } catch (ClassNotFoundException ex) {
                                c = null;
                            }
                        }
                    }
                    
                    if (c != null) {
                        classCache.put(name, c);
                    }

                    // Felix loading
                    if (c == null && felixClassLoader != null) {
                        // The module cache is consulted first so that a class loaded by Felix
                        // earlier is not requested again.
                        c = modulesClassCache.get(name);

                        if (c == null) {
                            try {
                                c = felixClassLoader.loadClass(name);
                            } catch (ClassNotFoundException e) {
                                c = null;
                            }
                        }
                        if (c != null) {
                            modulesClassCache.put(name, c);
                        }
                    }

                    // Reached only when own URLs, the parent and Felix all fail.
                    if (c == null) {
                        throw new ClassNotFoundException(name);
                    }
                } else {
                    return c;
                }
            }
        }
        if (resolveIt) {
            resolveClass(c);
        }
        return c;

    }

    /**
     * Synchronized so that a loader set on one thread is seen by others.
     */
    public synchronized static BootstrapClassLoader instance() {
        return instance;
    }

    public synchronized static void setInstance(BootstrapClassLoader cl) {
        instance = cl;
    }

    public static Object invoke(String clsName) throws Exception {
        return invoke(clsName, new Class[0], new Object[0]);
    }

    /**
     * The class is loaded and initialized through the shared instance when one is set, and
     * otherwise through the current context loader. It is built with its no-arg constructor, and
     * its public method "invoke" taking clsArr is called with objArr. The previous context loader
     * is restored in finally, even when reflection throws.
     */
    public static Object invoke(String clsName, Class[] clsArr, Object[] objArr)
            throws Exception {

        Object retObj = null;

        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        ClassLoader cl = instance();

        try {
            if (cl != null) {
                Thread.currentThread().setContextClassLoader(cl);
            }
            Class cls = Class.forName(clsName, true, Thread.currentThread().
                    getContextClassLoader());

            Object obj = cls.getDeclaredConstructor().newInstance();

            Method method = cls.getMethod("invoke", clsArr);
            retObj = method.invoke(obj, objArr);
        } finally {
            Thread.currentThread().setContextClassLoader(oldCl);
        }
        return retObj;
    }

    /**
     * Searches own URLs before the parent, the reverse of the default parent-first order, and
     * caches the result by name.
     */
    @Override
    public URL getResource(String name) {
        URL cached = resourceCache.get(name);
        if (cached == null) {
            // A stored null means an earlier lookup found nothing, so that failure is returned
            // without searching again. The cache is a synchronized map.
            if (resourceCache.containsKey(name)) {
                return (cached);
            }
            URL url = null;
            url = findResource(name);
            if (url == null) {
                url = getParent().getResource(name);
            }
            resourceCache.put(name, url);
            return (url);
        } else {
            return cached;
        }
    }

}
