package com.zerog.util.expanders;

import unnamed.BytesWrittenEvent;

/**
 * Told of each path an expander writes and of the bytes it writes.
 */
public interface ExpandListener {

    void writeFilePathToInstallerLog(String path, boolean isDirectory, boolean logFiles, boolean logDirectories, boolean logExisting);

    void bytesWritten(BytesWrittenEvent event);
}
