/*
 * Finds the system's temporary directory once and caches it, then makes uniquely named
 * subdirectories inside it and builds random file names in them. The system directory comes from
 * the first non-empty source in a fixed order: java.io.tmpdir, the TMPDIR, TEMP and TMP
 * environment variables, lax.nl.env.* properties, launcher properties, and finally a per-platform
 * default. createInstance keeps trying random six-digit names until one does not exist, then
 * creates it. Directories made with autoDelete are kept in a shared list until
 * wipeOutAutoDeleteInstances deletes them.
 */
package com.zerog.util;

import com.zerog.ia.installer.Delete;
import com.zerog.ia.installer.util.mrj.MRJOSType;
import com.zerog.ia.installer.util.mrj.MRJUtilsHelper;

import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.InstallFile;
import unnamed.LaunchEnvironment;
import unnamed.WindowsFolders;

/**
 * Extends File so that an instance can be passed anywhere a directory path is expected, including
 * as the parent of new File objects.
 */
public class TemporaryDirectory extends File {

    /**
     * Filled on the first call to getSystemInstance and returned unchanged afterwards, so later
     * changes to properties or environment are not picked up.
     */
    private static TemporaryDirectory systemInstance;
	/**
	 * The first directory made through getCommonInstance; it is created with autoDelete, so it is
	 * also in autoDeleteDirs.
	 */
	private static TemporaryDirectory commonInstance;
	
	/**
	 * Directories registered by createInstance(true); wipeOutAutoDeleteInstances deletes them and
	 * replaces this list with an empty one.
	 */
	private static Vector autoDeleteDirs = new Vector();

	public static TemporaryDirectory getSystemInstance() {
		if (systemInstance == null) {
            String userHome = System.getProperty("user.home", "");
            String systemPropertyTempDirectory = System.getProperty("java.io.tmpdir");
            // Each fallback below runs only while the value is still null or empty, so the
            // earliest non-empty source wins.
            String tempDirString = systemPropertyTempDirectory;
            
            // If not found, try TMPDIR
            if (tempDirString == null || tempDirString.isEmpty()) {
                tempDirString = System.getenv("TMPDIR");
            }
            // If not found, try TEMP
            if (tempDirString == null || tempDirString.isEmpty()) {
                tempDirString = System.getenv("TEMP");
            }
            // If not found, try TMP
            if (tempDirString == null || tempDirString.isEmpty()) {
                tempDirString = System.getenv("TMP");
            }
            // If not found, try lax.nl.env.iatempdir
            if (tempDirString == null || tempDirString.isEmpty()) {
                // These lax.nl.env.* keys are read as system properties; the later step reads
                // iatempdir from the launcher properties instead.
                tempDirString = ZGUtil.systemGetPropertyNoCase("lax.nl.env.iatempdir");
            }
            // If not found, try lax.nl.env.tmp
            if (tempDirString == null || tempDirString.isEmpty()) {
                tempDirString = ZGUtil.systemGetPropertyNoCase("lax.nl.env.tmp");
            }
            // If not found, try lax.nl.env.temp
            if (tempDirString == null || tempDirString.isEmpty()) {
                tempDirString = ZGUtil.systemGetPropertyNoCase("lax.nl.env.temp");
            }
            // If not found, use lax.nl.env.iatempdir from the launcher properties
            // (not when running in the designer).
            if ((tempDirString == null || tempDirString.isEmpty()) &&
                    !Beans.isDesignTime() && LaunchEnvironment.getLaxProperties() != null) {
                tempDirString = LaunchEnvironment.getLaxProperties().getProperty("lax.nl.env.iatempdir");
            }
            
            if (tempDirString == null || tempDirString.isEmpty()) // If not found, now get the best default
            {
                // On Windows the default is a Temp folder at the root of the Windows drive, or
                // user.home if there is none.
                if (ZGUtil.WIN32) {
                    String sysDriveRoot = "C:";
                    String win95dir = null;

                    // determine what drive Windows is installed to
                    try {
                        String windowsPath = WindowsFolders.getFolderPath(255);
                        if (windowsPath != null) {
                            // Takes the drive part before the first separator, so "D:\Windows"
                            // gives "D:". A path with no separator, or one that starts with a
                            // separator, leaves "C:", and so does an exception from the lookup.
                            int i = windowsPath.indexOf(File.separator);
                            if (i > 0) {
                                sysDriveRoot = windowsPath.substring(0, i);
                            }
                        }
                    } catch (Exception ex) {
                        if (System.getProperty("os.name", "").indexOf("9") > -1) {
                            // if Win9x then we are on C:
                            win95dir = "C:\\Windows";
                        } else {
                            // if NT then we are on C:
                            win95dir = "C:\\WINNT";
                        }
                    }

                    System.err.println("sysDriveRoot is: " + sysDriveRoot);

                    // determine if there is a Temp directory at the root
                    String possibleTempDir = sysDriveRoot + File.separator + "Temp";
                    File tempDir = new File(possibleTempDir);
                    // For example "C:\Temp" is used only if it exists and is a directory.
                    if (tempDir.exists() && tempDir.isDirectory()) {
                        tempDirString = possibleTempDir;
                    } else {
                        tempDirString = userHome;
                    }
                } else if (ZGUtil.MACOS || ZGUtil.MACOSX) {
                    // use the temporary items folder if it can be opened for writing,
                    // otherwise fall back to /tmp
                    String temporaryItemsFolderPath = getSpecialMacOSFolderPath(MRJUtilsHelper.kChewableItemsFolderType);
                    // A null path means the folder lookup failed or found no usable folder.
                    if (temporaryItemsFolderPath != null) {
                        File temporaryItemsFolder = new File(temporaryItemsFolderPath);
                        try {
                            // A file made and removed inside the folder shows it is writable.
                            File temptest = File.createTempFile("temptest", null, temporaryItemsFolder);
                            temptest.delete();
                        } catch (Exception ex) {
                            // Any failure to create the test file, such as a permission error,
                            // falls back to /tmp.
                            temporaryItemsFolderPath = "/tmp";
                        }
                    } else {
                        temporaryItemsFolderPath = "/tmp";
                    }

                    tempDirString = temporaryItemsFolderPath;
                } else if (ZGUtil.UNIX) {
                    String possibleTempDir = "/tmp";
                    File tempDir = new File(possibleTempDir);
                    // /tmp is used only if it exists as a directory; otherwise the user's home.
                    if (tempDir.exists() && tempDir.isDirectory()) {
                        tempDirString = possibleTempDir;
                    } else {
                        tempDirString = userHome;
                    }
                } else {
                    tempDirString = userHome;
                }
            }
            
            if (LaunchEnvironment.getInstallMode() != 4)
            {
                System.err.println("System's temporary directory = " + tempDirString);
            }
            
            // fall back to user.home if the chosen directory does not exist
            if (tempDirString != null && !tempDirString.isEmpty()) {
                File directoryFile = new File(tempDirString);
                if (!directoryFile.exists() || !directoryFile.isDirectory()) {
                    tempDirString = userHome;
                }
            }
            systemInstance = new TemporaryDirectory(tempDirString);
		}
		return systemInstance;
	}

	/**
	 * Returns the folder path with a trailing "/", with double slashes collapsed, e.g.
	 * "/x/Temporary Items/". Returns null if the folder does not exist, if it is a plain file, or
	 * if any Throwable is raised; in the last case the stack trace is printed.
	 */
	private static String getSpecialMacOSFolderPath(MRJOSType which) {
		String specialFolderPath = null;
		try {
			File folder = MRJUtilsHelper.findFolder(which);
			String path = InstallFile.pathOf(folder);
			if (folder.exists() && !folder.isFile()) {
				specialFolderPath = ZGUtil.removeDoubleSlashes(path+"/");
			}
		} catch (Throwable t) {
			specialFolderPath = null;
			t.printStackTrace();
		}
		return specialFolderPath;
	}
	

	/**
	 * Creates its directory lazily with autoDelete on, so every caller shares one directory.
	 */
	public static TemporaryDirectory getCommonInstance() throws IOException {
		if (commonInstance == null) {
			commonInstance = createInstance();
		}
		return commonInstance;
	}

	public static TemporaryDirectory createInstance() throws IOException {
		return createInstance(true);
	}
	
	/**
	 * Tries names like "<systemdir>/482913.tmp" under the absolute path of the system directory
	 * until one does not exist, then creates it. On mkdirs failure it throws IOException and
	 * registers nothing; on success it adds the directory to autoDeleteDirs only when autoDelete
	 * is true.
	 */
	public static TemporaryDirectory createInstance(boolean autoDelete) throws IOException {
		File parentDir = new File(getSystemInstance().toString());
		String parentPath = parentDir.getAbsolutePath();
		TemporaryDirectory newInstance;
		do {
			String temporaryDirectoryName = parentPath + File.separator + randomDigits(6) + ".tmp";
			newInstance = new TemporaryDirectory(temporaryDirectoryName);
		}
		while (newInstance.exists());
		// mkdirs also creates any missing parent directories.
		if (!newInstance.mkdirs()) {
			throw new IOException("couldn't create temp dir " + newInstance.getPath());
		}
		
		if (autoDelete) {
			autoDeleteDirs.addElement(newInstance);
		}
		return newInstance;
	}

	/**
	 * Each digit is the first character of the string form of a number in [0,10), e.g. 7.31… gives
	 * '7'. Zero digits gives an empty string.
	 */
	private static String randomDigits(int digits){
		String result = "";

		for (int i = 0; i < digits; i++) {
			Double digit = new Double(10*Math.random());			
			result = result + digit.toString().charAt(0);
		}
		
		return result;
	}
	
	/**
	 * Calls Delete.deleteDirectory on each registered directory in insertion order, then starts a
	 * fresh list so the same directories are not processed again.
	 */
	public static void wipeOutAutoDeleteInstances() {
		Enumeration elementsEnum = autoDeleteDirs.elements();
		while (elementsEnum.hasMoreElements()) {
			Delete.deleteDirectory((File)elementsEnum.nextElement());
		}
		autoDeleteDirs = new Vector();
	}
		
	/**
	 * Only wraps the path; nothing is checked or created on disk.
	 */
	public TemporaryDirectory(String pathName) {
		super(pathName);
	}

	/**
	 * Only builds a name, prefix + 4 random digits + ".tmp"; nothing is created on disk, and the
	 * name may already exist.
	 */
	public File createTemporaryFile(String prefix) {
		return createTemporaryFile(prefix, "tmp");
	}

	/**
	 * For example, prefix "log" and extension "txt" give "log0427.txt" inside this directory. The
	 * file is neither created nor checked for existence.
	 */
	public File createTemporaryFile(String prefix, String extension) {
		String digits = randomDigits(4);

		File fileToReturn = new File(this, prefix + digits  + "." + extension);
		return fileToReturn;
	}

	public File createUniqueTemporaryFile(String prefix) {
		return createUniqueTemporaryFile(prefix, "tmp");
	}

	/**
	 * Draws a new four-digit name every 50 ms until one does not exist; interrupts are ignored and
	 * the loop continues. The file itself is not created.
	 */
	public File createUniqueTemporaryFile(String prefix, String extension) {
		File fileToReturn = createTemporaryFile(prefix, extension);
		while (fileToReturn.exists()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			fileToReturn = createTemporaryFile(prefix, extension);
		}
		return fileToReturn;
	}

}
