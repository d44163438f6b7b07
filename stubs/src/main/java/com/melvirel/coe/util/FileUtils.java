// Stand-in for the platform's file helpers: recursive delete.
package com.melvirel.coe.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtils
{
    /**
     * Deletes a file, or a folder with everything below it.
     *
     * @param fFile The file or folder.
     * @throws IOException When something cannot be deleted.
     */
    public static void deleteRecursively(File fFile) throws IOException
    {
        File[] afChildren = fFile.listFiles();

        if (afChildren != null)
        {
            for (File fChild : afChildren)
            {
                deleteRecursively(fChild);
            }
        }
        if (!fFile.delete() && fFile.exists())
        {
            throw new IOException("Cannot delete " + fFile.getAbsolutePath());
        }
    }
}
