package unnamed;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Records the content (by MD5) written to a build so repeats can be found, and guards the
 * extraction of a shared copy on install.
 */
public class DuplicateManager
{
    private static final DuplicateManager instance = new DuplicateManager();

    /** MD5 to the size of the first entry recorded with it. */
    private final Hashtable<String, Long> entries = new Hashtable<String, Long>();
    /** Names of the nested archives that hold recorded entries. */
    private final Set<String> containers = new HashSet<String>();
    /** MD5 to the thread extracting its content. */
    private final Hashtable<String, Thread> extracting = new Hashtable<String, Thread>();

    public static DuplicateManager getInstance()
    {
        return instance;
    }

    public synchronized void reset()
    {
        entries.clear();
        containers.clear();
    }

    /** Returns whether content with this MD5 was recorded already. */
    public synchronized boolean isDuplicate(String md5)
    {
        return md5 != null && entries.containsKey(md5);
    }

    /**
     * @param container name of the nested archive holding the entry, or null
     */
    public synchronized void addEntry(String md5, long size, String container)
    {
        entries.putIfAbsent(md5, Long.valueOf(size));
        if (container != null)
            containers.add(container);
    }

    /** Returns whether entries were recorded inside the named nested archive. */
    public synchronized boolean hasDuplicates(String container)
    {
        return container != null && containers.contains(container);
    }

    /** Waits while another thread extracts the same content, then takes it over. */
    public synchronized void beginExtract(String md5)
    {
        Thread current = Thread.currentThread();
        while (extracting.containsKey(md5) && extracting.get(md5) != current)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                current.interrupt();
                break;
            }
        }
        extracting.put(md5, current);
    }

    public synchronized void endExtract(String md5)
    {
        extracting.remove(md5);
        notifyAll();
    }
}
