package unnamed;

import com.zerog.util.expanders.ExpandListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Writes the contents of an archive stream to disk.
 */
public interface Expander {

    void expand(InputStream stream, String destinationPath, String returnPropertyName, String writeFilePathAction) throws IOException;

    void addExpandListener(ExpandListener listener);

    boolean wantsToKnowAboutInstallerEnding();

    void cleanUp();
}
