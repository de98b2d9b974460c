package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes one stream to one path and tells its listeners how many bytes are written.
 */
public class FileWriteOperation {

    private final String path;
    private boolean overwrite;
    private final Vector<WriteStatusListener> listeners = new Vector<>();

    public FileWriteOperation(String path) {
        this.path = path;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void addStatusListener(WriteStatusListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Copies the stream to the end into the file, closing the stream only when asked to. An
     * existing file is replaced only when overwrite is set.
     */
    public WriteStatus putStream(InputStream in, boolean closeStream) throws IOException {
        File file = new File(path);
        if (file.exists() && !overwrite) {
            throw new IOException(path + ": file exists");
        }
        WriteStatus status = new WriteStatus(path);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                status.addBytesWritten(read);
                for (WriteStatusListener listener : listeners) {
                    listener.statusChanged(status);
                }
            }
        } finally {
            if (closeStream) {
                in.close();
            }
        }
        return status;
    }
}
