/*
 * Computes a file's MD5 by streaming its bytes through a digesting stream into a discarding sink,
 * then hex-encoding the digest.
 */
package com.zerog.common.java.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class FileUtil
{
    /**
     * Returns the MD5 of a file's content as lowercase hex, or null when it is not a file.
     */
    public static String getMD5OfFile(File file) throws IOException
    {
        // Directories and missing paths return null before any stream is opened.
        if (!file.isFile())
            return null;
        MessageDigest md5;
        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // Callers then handle a single checked exception type.
            throw new IOException(e);
        }
        try (InputStream in = new DigestInputStream(new FileInputStream(file), md5))
        {
            // Reading to the end feeds every byte to md5.
            in.transferTo(OutputStream.nullOutputStream());
        }
        // The 16-byte digest becomes 32 hex characters.
        return HexFormat.of().formatHex(md5.digest());
    }
}
