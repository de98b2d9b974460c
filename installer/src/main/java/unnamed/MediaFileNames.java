package unnamed;

/**
 * File names of the parts of a build: base name, media number and part number.
 */
public class MediaFileNames
{
    public static String zipFileName(String baseName, long media, long part)
    {
        return baseName + "_" + media + "_" + part + ".zip";
    }

    public static String mediaInfoFileName(String baseName, long media, long part)
    {
        return baseName + "_" + media + "_" + part + ".mediaid";
    }
}
