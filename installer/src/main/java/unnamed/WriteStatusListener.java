/*
 * Callback handed a WriteStatus: the path written and its byte count.
 */
package unnamed;

public interface WriteStatusListener {

    void statusChanged(WriteStatus event);
}
