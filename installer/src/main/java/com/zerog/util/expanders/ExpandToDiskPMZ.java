/*
 * Extracts zip archives whose entries carry extra-field data (a permission, an MD5 and a
 * timestamp) decoded by PatternMatchingZipper. extractStream walks the entries and passes each to
 * the inherited extractEntry, wrapped in a DuplicateStream with its MD5. After an entry is
 * extracted, any permission it carries goes to the permission handler, using the entry's path
 * under the target directory. getEntryTime reads the modification time from the extra field rather
 * than from the zip header.
 */
package com.zerog.util.expanders;

import com.zerog.ia.installer.actions.PatternMatchingZipper;
import com.zerog.ia.installer.util.InstallerUtil;
import com.zerog.util.ZGUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.DebugLog;
import unnamed.InstallFile;
import unnamed.PermissionHandler;
import unnamed.DuplicateStream;

public class ExpandToDiskPMZ extends ExpandToDiskZip {

    /**
     * Must be set through setPermissionHandler before extracting archives whose entries carry
     * permissions, because extractStream calls it for each such entry.
     */
    public PermissionHandler permissionHandler;
    
    public void setPermissionHandler(PermissionHandler permissionHandler) {
        this.permissionHandler = permissionHandler;
        // Also registered as an expand listener, so the handler receives extraction events as well
        // as permission calls.
        super.addExpandListener(permissionHandler);
    }

	@Override
	public void extractStream(InputStream in, String targetDirectory, boolean fLogFiles, String fPrefix, boolean fLogDirectories, boolean fLogExisting) throws IOException {
        // The flags are stored in inherited fields that the extraction code reads.
        this.logFiles = fLogFiles;
        this.logDirectories = fLogDirectories;
        this.logExisting = fLogExisting;

        // When the input is itself a DuplicateStream, its entry name is the source name; it is
        // used to decode extra fields here and in getEntryTime.
        String originalName = null;
        if (in instanceof DuplicateStream) {
            originalName = ((DuplicateStream) in).getEntryName();
        }
        setSourceName(originalName);
        
		ZipInputStream zipIn = new ZipInputStream(in);

		ZipEntry entry;
		try {
			// Each entry has its own try block: a failure prints its stack trace and extraction
			// continues with the next entry.
			while ((entry = zipIn.getNextEntry()) != null) {
				try {
				    Hashtable entryData = PatternMatchingZipper.decodeExtraField(entry, originalName);
				    String permission = (String) entryData.get(PatternMatchingZipper.kPermissionKey);
				    String md5 = (String) entryData.get(PatternMatchingZipper.kMD5);
				    if (md5 != null) {
				        DebugLog.log("Speedfolder extracting entry (MD5: " + md5 + " - Size: " + entry.getSize() + " - Entry Name: " + entry.getName() + ")");
				    } else {
				        DebugLog.log("Speedfolder extracting entry (Size: " + entry.getSize() + " - Entry Name: " + entry.getName() + ")");
				    }
				    String streamName = null;
				    if (in instanceof DuplicateStream) {
				        streamName = ((DuplicateStream) in).getEntryName();
				    }
				    // The MD5 goes with the entry stream, which serves a duplicate's content from the
				    // cached copy of its original.
				    DuplicateStream entryIn = new DuplicateStream(streamName, entry, md5, zipIn, entry.getSize(), true);
					extractEntry(entryIn, entry, targetDirectory, fPrefix);
				
					if (permission != null && permission.length() > 0) {
					    String path = entry.getName().replace('/', File.separatorChar);
					    // Example on Unix: target "/opt/app/", prefix "data/" and entry
					    // "data/bin/run" give "/opt/app/bin/run". Trailing slashes are removed, so
					    // a directory entry "data/bin/" gives "/opt/app/bin".
					    if (fPrefix != null && !"".equals(fPrefix) && path.startsWith(fPrefix)) {
					        path = path.substring(fPrefix.length());
					    }
					    path = ZGUtil.removeDoubleSlashes(targetDirectory + path);
					    InstallFile f = new InstallFile(ZGUtil.removeTrailingSlashes(path));
					    permissionHandler.handlePermissionedEntry(f.getAbsolutePath(), permission, true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		} finally {
			// Closing the ZipInputStream also closes the stream passed in.
			zipIn.close();
		}
	}

    @Override
    public long getEntryTime(ZipEntry entry) throws IOException {
        Hashtable entryData = PatternMatchingZipper.decodeExtraField(entry, getSourceName());
        return InstallerUtil.parseTimestamp((String) entryData.get(PatternMatchingZipper.kZipTimeKey));
    }

}
