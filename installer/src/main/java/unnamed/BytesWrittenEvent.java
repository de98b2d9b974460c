package unnamed;

import java.util.EventObject;

/**
 * Bytes written so far by the source while writing one file.
 */
public class BytesWrittenEvent extends EventObject {

    private final long bytesWritten;

    public BytesWrittenEvent(Object source, long bytesWritten) {
        super(source);
        this.bytesWritten = bytesWritten;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }
}
