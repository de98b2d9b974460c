package unnamed;

/**
 * Hands out the operations that write installed files.
 */
public class FileWriteManager {

    private static final FileWriteManager instance = new FileWriteManager();

    public static FileWriteManager getInstance() {
        return instance;
    }

    public FileWriteOperation createOperation(String path) {
        return new FileWriteOperation(path);
    }
}
