package unnamed;

/**
 * Progress of one file write: the path written and the bytes written so far.
 */
public class WriteStatus {

    private final String writtenPath;
    private long bytesWritten;

    public WriteStatus(String writtenPath) {
        this.writtenPath = writtenPath;
    }

    void addBytesWritten(long count) {
        bytesWritten += count;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public String getWrittenPath() {
        return writtenPath;
    }
}
