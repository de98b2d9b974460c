/*
 * Holds the shared java.util.logging logger named coldfusion.server.
 */
package coldfusion.log;

import java.util.logging.Logger;

/** The server's named logs. */
public final class CFLogs {

    public static final Logger SERVER_LOG = Logger.getLogger("coldfusion.server");

    private CFLogs() {
    }
}
