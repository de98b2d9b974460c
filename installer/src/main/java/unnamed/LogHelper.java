package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug and warning messages of the build and expand code.
 */
public class LogHelper
{
    private static final Logger LOG = Logger.getLogger(LogHelper.class.getName());

    public static void debug(String message)
    {
        LOG.fine(message);
    }

    public static void warn(String message, Throwable cause)
    {
        LOG.log(Level.WARNING, message, cause);
    }
}
