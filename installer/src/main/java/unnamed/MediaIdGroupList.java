/*
 * Reads and writes the media ID groups of a resource as the one property prefix + ".MediaIds";
 * writeProperties writes the same ";" and "," layout that the Properties constructor splits.
 */
package unnamed;

import com.zerog.resources.MediaID;

import java.util.Properties;
import java.util.StringJoiner;
import java.util.Vector;

/**
 * The groups of media a resource is found on. Saved as one property, groups separated by ";" and
 * the IDs in a group by ",".
 */
public class MediaIdGroupList extends Vector<MediaIdGroup>
{
    public MediaIdGroupList()
    {
    }

    public MediaIdGroupList(Properties p, String prefix)
    {
        String value = p.getProperty(prefix + ".MediaIds", "");
        if (value.length() == 0)
            return;
        // The -1 limit keeps empty groups, so "a,b;;c" gives three groups with an empty middle
        // one, while empty IDs inside a group are dropped.
        for (String group : value.split(";", -1))
        {
            MediaIdGroup ids = new MediaIdGroup();
            for (String id : group.split(","))
                if (id.length() > 0)
                    ids.add(new MediaID(id));
            add(ids);
        }
    }

    public Properties writeProperties(Properties p, String prefix)
    {
        StringJoiner value = new StringJoiner(";");
        for (MediaIdGroup group : this)
        {
            StringJoiner ids = new StringJoiner(",");
            for (MediaID id : group)
                ids.add(id.toString());
            value.add(ids.toString());
        }
        // An empty list, or one holding only an empty group, writes an empty value, which reads
        // back as no groups.
        p.setProperty(prefix + ".MediaIds", value.toString());
        return p;
    }
}
