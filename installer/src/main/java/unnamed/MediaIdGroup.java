package unnamed;

import com.zerog.resources.MediaID;

import java.util.Vector;

/**
 * The media IDs that together hold a copy of a resource.
 */
public class MediaIdGroup extends Vector<MediaID>
{
}
