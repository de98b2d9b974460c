/*
 * Launches a command line tool class from coldfusion.tools inside a BootstrapClassLoader. main
 * builds the loader's class path from the comma-separated coldfusion.classPath property and its
 * library paths from coldfusion.libPath, and loads tomcat.properties into the shared prop field.
 * It then builds the loader, installs it as the thread context loader and singleton, and
 * reflectively calls the tool's static main with the remaining arguments. setClassloaderConfig
 * must run before the loader is built, because prop is passed to the loader's constructor.
 */
package coldfusion.tools;

import coldfusion.bootstrap.BootstrapClassLoader;
import coldfusion.bootstrap.ClassloaderHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Invokes the main method of a command line tool class in coldfusion.tools
 * through a BootstrapClassLoader.
 */
public class CLIInvoker {
	/**
	 * Filled by setClassloaderConfig and read only when the BootstrapClassLoader is constructed.
	 */
	private static Properties prop;
	
	/**
	 * @param args
	 *            name of the tool class followed by its arguments
	 */
	public static void main(String[] args) throws IOException {		
		if (args.length < 1) {
			System.out.println("CommandLineInvoker must have at least one arg, "
					+ "which is the name of the class to invoke");
			return;
		}
		String classNameToInvoke = args[0];
		// For args {"Foo", "a", "b"} the tool is coldfusion.tools.Foo and invokeArgs is {"a",
		// "b"}; a lone class name gives an empty array.
		String[] invokeArgs = new String[args.length - 1];
		System.arraycopy(args, 1, invokeArgs, 0, args.length - 1);
		ClassLoader bootstrap = null;
		
        List classpath = new Vector();
        
        // Entries that do not exist on disk are skipped without a message.
        String standAloneClassPath = System.getProperty("coldfusion.classPath");
        if (standAloneClassPath != null) {
            StringTokenizer tokenizer = new StringTokenizer(standAloneClassPath, ",");

            while (tokenizer.hasMoreTokens()) {
                String tok = tokenizer.nextToken();

                // strip surrounding quotes from the entry
                tok = ClassloaderHelper.removeQuotes(tok);

                File classPathEntry = new File(tok);
                if (classPathEntry.exists()) {
                    // A path ending in /updates is handed wholly to the helper and its own URL is
                    // not added.
                    if(tok.endsWith("/updates")) {
                        // the contents of the updates directory are added by the helper
                        ClassloaderHelper.addUpdatesToClassPath(classPathEntry, classpath);
                        continue;
                    }

                    // For a directory, what getJarsInDir returns is added ahead of the directory's
                    // own URL; a plain file is added only as its own URL.
                    if (classPathEntry.isDirectory()) classpath.addAll(ClassloaderHelper.getJarsInDir(classPathEntry));

                    try{
                        classpath.add(classPathEntry.toURL());
                    }catch(MalformedURLException murl){
                        // A malformed entry is reported and skipped, and the remaining entries
                        // still load.
                        System.err.println(murl.getMessage() + ": url=" + murl);
                    }
                }
            }
        }        
        URL[] classpathURLs = new URL[classpath.size()];     
        
        // The cast requires every list element to be a URL; the copy keeps the order of the
        // property's tokens.
        for (int i=0;i<classpathURLs.length;i++) {
        	classpathURLs[i] = (URL) classpath.get(i); 
        }
        // Unlike class path entries, library paths are only unquoted, not checked for existence.
        String standAloneLibPath = System.getProperty("coldfusion.libPath");
        Vector libPaths = new Vector();
        if (standAloneLibPath != null) {
            StringTokenizer tokenizer = new StringTokenizer(standAloneLibPath, ",");

            while (tokenizer.hasMoreTokens()) {
                String tok = tokenizer.nextToken();
                tok = ClassloaderHelper.removeQuotes(tok);
                
                libPaths.add(tok);
            }
        }
        setClassloaderConfig();
		bootstrap = new BootstrapClassLoader(classpathURLs, 
				CLIInvoker.class.getClassLoader(), prop, libPaths);
		
		// Set the context classloader to be BootstrapClassLoader so that
		// Thread.currentThread().getContextClassLoader()
		// returns it.
		Thread.currentThread().setContextClassLoader(bootstrap);
		
		// Published as the singleton so BootstrapClassLoader.instance() returns this loader, as
		// ImqTableWrapper.readResolve expects.
		BootstrapClassLoader.setInstance((BootstrapClassLoader) bootstrap);

		try {
			Class compClz = bootstrap.loadClass("coldfusion.tools." + classNameToInvoke);
			// args.getClass() is String[].class, so this finds main(String[]).
			Method mainMeth = compClz.getMethod("main", args.getClass());
			// invokeArgs is wrapped in an Object[] so it reaches main as its single String[]
			// argument instead of being spread into separate arguments.
			mainMeth.invoke(null, new Object[] { invokeArgs });
		} catch (Exception ex) {
			// Load and invocation errors, including those thrown by the tool, are printed and main
			// then returns normally.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Loads tomcat.properties from CLIInvoker's own class loader into a fresh prop; on failure the
	 * error is printed and prop keeps whatever was read.
	 */
	private static void setClassloaderConfig(){
		
		ClassLoader cl = CLIInvoker.class.getClassLoader();
		String propFileName = "tomcat.properties";
		prop = new Properties();
		
		InputStream propsFileStream = null;
		
		try{
			propsFileStream = cl.getResourceAsStream(propFileName);
			prop.load(propsFileStream);
			propsFileStream.close();
		}catch(Exception e){
			e.printStackTrace();
			if (propsFileStream!=null)
				try{
					propsFileStream.close();
				}catch(Throwable e1){/*Ignore this exception, cannot do anything*/}
		}
	}
}
