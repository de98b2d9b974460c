/*
 * Extracts a zip stream onto disk under a target directory, one entry at a time. expand and
 * extractStream set the log flags and source name, then pass each entry to extractEntry.
 * extractEntry keeps the path inside the target, makes parent directories, asks the optional
 * target check, and writes through the file write manager. It then applies Mac file typing, the
 * timestamp mode and the installer's permissions. The listener, timestamp settings, target check
 * and installer are instance fields that extractEntry reads directly, so they must be set before
 * extracting.
 */
package com.zerog.util.expanders;

import com.zerog.ia.installer.IAStatus;
import com.zerog.ia.installer.IAStatusLog;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.util.InstallerUtil;
import com.zerog.ia.installer.util.MacFileTyper;
import com.zerog.util.IAResourceBundle;
import com.zerog.util.ZGUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import unnamed.BytesWrittenEvent;
import unnamed.DebugLog;
import unnamed.Expander;
import unnamed.FileWriteManager;
import unnamed.FileWriteOperation;
import unnamed.InstallFile;
import unnamed.PermissionManager;
import unnamed.TargetCheck;
import unnamed.TargetCheckable;
import unnamed.WriteStatus;
import unnamed.WriteStatusListener;
import unnamed.DuplicateStream;

public class ExpandToDiskZip implements Expander, TargetCheckable {

    /**
     * The single listener. addExpandListener replaces it rather than adding to it. It receives
     * logged paths and byte counts, and transient keeps it out of Java serialization.
     */
    public transient ExpandListener expandListener;

    public boolean logFiles = true;

    public boolean logDirectories = false;

    public boolean logExisting = false;

    /**
     * The starting -1 falls into the default branch of applyTimestamp, so no timestamp is applied
     * until setTimestampMode is called.
     */
    private int timestampMode = -1;

    /**
     * Read only in timestamp mode 2, and stays -1 until setOverriddenTimestamp is called.
     */
    private long overriddenTimestamp = -1;

    /**
     * Read once when the object is built, so a later change to the verbose setting does not reach
     * this instance.
     */
    private boolean verbose = DebugLog.isVerbose();

    /**
     * While this is null every file is written; once set, shouldInstall decides for each file.
     */
    private TargetCheck targetCheck = null;
    
    /**
     * Starts as "", but extractStream replaces it, and sets null when the stream is not a
     * DuplicateStream.
     */
    public String sourceName = "";
    
    private Installer installer;

    @Override
    public void expand(InputStream stream, String destinationPath, String returnPropertyName, String writeFilePathAction) throws IOException {
        String targetInstallerDir;
        // The != "" test compares references, not contents, so a non-literal empty string still
        // gets a separator appended.
        if (returnPropertyName != null && returnPropertyName != "") {
            // No separator is added between destinationPath and the name, so destinationPath needs
            // a trailing one: "/opt/app/" plus "lib" gives "/opt/app/lib/".
            targetInstallerDir = destinationPath + returnPropertyName + System.getProperty("file.separator");
        } else
            targetInstallerDir = destinationPath;
        // A null prefix means entry names are used without any stripping.
        extractStream(stream, targetInstallerDir, logFiles, null, logDirectories, logExisting);
    }

    /**
     * Returns a stream for the first entry whose name matches zipRoot exactly, or null. It also
     * sets the log flags as a side effect.
     */
    public InputStream getEntryStream(ZipFile theFile, String zipRoot, String installDir, boolean fLogFiles, boolean fLogDirectories, boolean fLogExisting, String forFutureUse) throws IOException {
        logFiles = fLogFiles;
        logDirectories = fLogDirectories;
        logExisting = fLogExisting;
        InputStream entryInputStream = null;
        Enumeration entries = theFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            // compareTo equal to zero is an exact, case-sensitive match on the full entry name.
            if (entry.getName().compareTo(zipRoot) == 0) {
                entryInputStream = theFile.getInputStream(entry);
                break;
            }
        }
        return entryInputStream;
    }

    /**
     * Errors on a single entry are printed and skipped. Only a failure reading the stream itself
     * stops the loop.
     */
    public void extractStream(InputStream in, String targetDirectory, boolean fLogFiles, String fPrefix, boolean fLogDirectories, boolean fLogExisting) throws IOException {
        logFiles = fLogFiles;
        logDirectories = fLogDirectories;
        logExisting = fLogExisting;
        // Set before any entry is read, because a subclass's getEntryTime decodes extra fields
        // using this name.
        setSourceName(in instanceof DuplicateStream ? ((DuplicateStream) in).getEntryName() : null);
        ZipInputStream zipIn = new ZipInputStream(in);
        ZipEntry entry;
        try {
            while ((entry = zipIn.getNextEntry()) != null) {
                try {
                    // zipIn itself is passed, so extractEntry can close each entry after writing
                    // it.
                    extractEntry(zipIn, entry, targetDirectory, fPrefix);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            // Closing the ZipInputStream also closes the caller's stream underneath it.
            zipIn.close();
        }
    }

    public void setInstaller(Installer installer) {
        this.installer = installer;
    }
    
    public Installer getInstaller() {
        return installer;
    }
    
	/**
	 * Checks the target first, then writes, then sets type, timestamp and permissions. A skipped
	 * write returns early and adds no status log.
	 */
	public void extractEntry(InputStream in, ZipEntry entry, String targetDirectory, String fPrefix) throws IOException {
        // Example: entry "app/bin/run" with fPrefix "app/" becomes "bin/run" on Unix. The prefix
        // is compared after the separator conversion, so it must use the platform separator.
        String path = entry.getName().replace('/', File.separatorChar);
        if (fPrefix != null && !"".equals(fPrefix) && path.startsWith(fPrefix)) {
            path = path.substring(fPrefix.length());
        }
        // This must run before anything touches disk. It rejects entry names such as "../x" that
        // would resolve outside targetDirectory.
        checkInsideTarget(targetDirectory, path);
		// targetDirectory is joined by plain concatenation, so it needs a trailing separator:
		// "/opt/x/" plus "bin/run" gives "/opt/x/bin/run".
		String fullPath = ZGUtil.removeDoubleSlashes(targetDirectory + path);
        // Trailing slashes are removed so a directory entry such as "bin/" becomes a plain file
        // name.
        InstallFile f = new InstallFile(ZGUtil.removeTrailingSlashes(fullPath));

        if (entry.isDirectory()) {
			createDirectory(new File(targetDirectory), path);
		} else {
            if (f.getParent() != null) {
                // The parent comes from the relative path, so only directories under
                // targetDirectory are made; a top-level file has no parent and none is made.
                String parent = new File(path).getParent();
                if (parent != null && !parent.equals("")) {
                    createDirectory(new File(targetDirectory), parent);
                }
            }

			// The status is built before the target check, so the reasons for a skip can be
			// appended to it.
			IAStatus status = new IAStatus(IAResourceBundle.getValue("Installer.installLog.installFile.description") + "             "
                    + f.getAbsolutePath());
			status.setDestinationPath(f.getParent());
			status.setDestinationName(f.getName());

            if (targetCheck != null) {
                targetCheck.setTargetPath(ZGUtil.removeDoubleSlashes(f.getAbsolutePath()));
                long sourceTime = getEntryTime(entry);
                // A -1 from getEntryTime means no stored time, so the zip header time is used
                // instead.
                targetCheck.setSourceTime(sourceTime == -1 ? entry.getTime() : sourceTime);
                if (targetCheck.shouldInstall() == false) {
                    if (verbose) {
                        System.err.println("File \"" + entry.getName() + "\" not installed due to file overwrite settings");
                    }
                    status.appendStatus(IAResourceBundle.getValue("Installlog.ExpandZip.OverwriteSettings"), 99);
                    status.appendStatus(targetCheck.getReason(), 99);
                    return;
                } else {
                    if (verbose) {
                        System.err.println("File \"" + entry.getName() + "\" will be installed because check was true");
                    }
                }
            } else {
                if (verbose) {
                    System.err.println("File \"" + entry.getName() + "\" will be installed because check was null");
                }
            }

            // The path is logged before the write, so a failed write still appears in the
            // listener's log.
            if (expandListener != null)
                expandListener.writeFilePathToInstallerLog(ZGUtil.removeDoubleSlashes(f.getAbsolutePath()), false, logFiles, logDirectories, logExisting);
            try {
                String writtenPath = f.getAbsolutePath();
                FileWriteOperation writeOperation = FileWriteManager.getInstance().createOperation(writtenPath);
                // Overwrite is forced because the target check has already decided whether this
                // file may replace an existing one.
                writeOperation.setOverwrite(true);
                if (expandListener != null) {
                    writeOperation.addStatusListener(new WriteStatusListener() {

                        @Override
                        public void statusChanged(WriteStatus event) {
                            // The field is read again at each callback, so bytes go to whichever
                            // listener is current, and none are sent if it has been cleared.
                            if (expandListener != null)
                                expandListener.bytesWritten(new BytesWrittenEvent(ExpandToDiskZip.this, event.getBytesWritten()));
                        }

                    });
                }
                WriteStatus result = writeOperation.putStream(in, false);
                writtenPath = result.getWrittenPath();

                // Closes only the current zip entry, not the archive stream. The PMZ subclass
                // passes a wrapper, so this branch does not run for it.
                if (in instanceof ZipInputStream) {
                    ((ZipInputStream) in).closeEntry();
                }

                // Finishing and Mac typing use f, while the timestamp and permissions below use
                // writtenPath.
                InstallFile.finishInstall(f);
                MacFileTyper theMacFileTyper = MacFileTyper.getInstance();
                if (theMacFileTyper != null) {
                    theMacFileTyper.addFile(f);
                }
				
				// The time and permissions go on writtenPath, which the write manager may have changed from f.
				applyTimestamp(entry, new File(writtenPath));

                // Unix permissions apply only on Unix systems other than Mac OS X, and Mac OS X
                // uses its own setting. An empty or null setting means nothing is changed.
                if (getInstaller() != null && getInstaller().getUnixPermissions() != null && !"".equals(getInstaller().getUnixPermissions()) && !ZGUtil.MACOSX && ZGUtil.UNIX) {
                    PermissionManager.getInstance().setUnixPermissions(writtenPath, getInstaller().getUnixPermissions(), false, true);
                } else if (getInstaller() != null && getInstaller().getMacOSXPermissions() != null && !"".equals(getInstaller().getMacOSXPermissions()) && ZGUtil.MACOSX) {
                    if (ZGUtil.isRunningAuthenticator()) {
                        // When running under the authenticator, the admin group is set along with
                        // the permissions.
                        PermissionManager.getInstance().setAttributes(writtenPath, new int[] { PermissionManager.PERMISSIONS, PermissionManager.GROUP }, new String[] { getInstaller().getMacOSXPermissions(), ZGUtil.getUnixAdminGroupName() });
                    } else {
                        PermissionManager.getInstance().setPermissions(writtenPath, getInstaller().getMacOSXPermissions());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Code 97 marks a failed write; the status is still added to the log below.
                status.appendStatus(ex.toString(), 97);
            }
			IAStatusLog.getInstance().addStatus(status);
		}

	}

    public long getEntryTime(ZipEntry entry) throws IOException {
        return InstallerUtil.getEntryTime(entry);
    }

    /**
     * Both sides are compared in canonical form, so ".." and symlinks are resolved. An entry that
     * resolves to the base directory itself is allowed.
     */
    private static void checkInsideTarget(String targetDirectory, String path) throws IOException {
        // getAbsoluteFile makes a relative target resolve against the working directory before it
        // is made canonical.
        File base = new File(targetDirectory).getAbsoluteFile();
        String basePath = base.getCanonicalPath();
        String resolved = new File(base, path).getCanonicalPath();
        // The separator keeps sibling names out: "/opt/app2/x" does not start with "/opt/app/", so
        // it is rejected.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!resolved.equals(basePath) && !resolved.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + path);
        }
    }

    /**
     * Creates parent directories first by recursion and logs each new one. If mkdir fails and the
     * path is not a directory, it logs status 97 and throws.
     */
    private void createDirectory(File root, String path) throws IOException {
        File oldPath = new File(path);
		File directory = new File(root, oldPath.getPath());

		// An existing path ends the recursion, so nothing is logged for directories already
		// present.
		if (directory.exists()) {
			return;
		}

		if (oldPath.getParent() != null && !"".equals(oldPath.getParent())) {
			// Recursion builds from the top down: "a/b/c" makes "a", then "a/b", then "a/b/c".
			createDirectory(root, oldPath.getParent());
		}

        boolean created = directory.mkdir();
        // The exists test also accepts a directory that someone else made between the exists check
        // and mkdir.
        if ((created || directory.exists()) && directory.isDirectory()) {
            if (expandListener != null)
                expandListener.writeFilePathToInstallerLog(ZGUtil.removeDoubleSlashes(directory.getAbsolutePath()), true, logFiles, logDirectories, logExisting);
        } else {
            IAStatus status = new IAStatus(IAResourceBundle.getValue("Installer.installLog.installDirectory.description") + "        "
                    + directory.getAbsolutePath());
            status.setDestinationPath(directory.getParent());
            status.setDestinationName(directory.getName());
            status.appendStatus(97);
            IAStatusLog.getInstance().addStatus(status);
            throw new IOException(directory + ": could not create directory");
        }

    }

    @Override
    public void addExpandListener(ExpandListener listener) {
        // Passing null removes the listener, and extractEntry then skips all listener calls.
        expandListener = listener;
    }

    @Override
    public boolean wantsToKnowAboutInstallerEnding() {
        return false;
    }

    public void setTimestampMode(int mode) {
        timestampMode = mode;
    }

    public void setOverriddenTimestamp(long timestamp) {
		overriddenTimestamp = timestamp;
	}

    public String getSourceName() {
        return sourceName;
    }
    
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public void cleanUp() {

    }

    // 0 = install time, 1 = preserved entry time, 2 = overridden time
    private void applyTimestamp(ZipEntry entry, File path)
	{
		// Mode 0 sets nothing, so the file keeps the time from when it was written.
		switch (timestampMode)
		{
			case 0:
				if (verbose) System.err.println("Setting install time timestamp");
				break;
			case 1:
				long timeMils = -1;
				try {
				    timeMils = getEntryTime(entry);
				} catch (IOException ioe) {}
                // -1 from getEntryTime, or from its IOException, means no stored time, so the zip
                // header time is used.
                if (timeMils == -1) {
                    timeMils = entry.getTime();
                }
				if (verbose) System.err.println("Setting preserved timestamp: " + timeMils);
			    // The time goes on the path the write manager reported, which may differ from the
			    // entry's own name.
			    InstallerUtil.setTimestamp(path, timeMils);
				break;
			case 2:
				if (verbose) System.err.println("Setting overridden timestamp: " + overriddenTimestamp);
			    // If setOverriddenTimestamp was never called, -1 is passed on as the time.
			    InstallerUtil.setTimestamp(path, overriddenTimestamp);
			    break;
			default:
				break;
		}
	}

	@Override
	public void setTargetCheck(TargetCheck check) {
        // One check object serves every entry. extractEntry sets its target path and source time
        // before each shouldInstall call.
        targetCheck = check;
    }
}
