package com.melvirel.xreport.publish;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Helper methods used when publishing a JasperReports file (.jrxml)
 * 
 * 
 */
public class PublishUtils
{
    /**
     * This method determines the proper file to use
     * 
     * @param sFilename
     * @param sJRXMLFile
     * @return the file to use
     * @throws FileNotFoundException
     */
    public static File getProperFile(String sFilename, String sJRXMLFile)
        throws FileNotFoundException
    {
        File fReturn = null;

        // An empty prefix means a relative name. It is looked up next to the JRXML first, then
        // against the process working directory.
        if ("".equals(FilenameUtils.getPrefix(sFilename)))
        {
            File fBaseFolder = new File(sJRXMLFile);

            // Walks up from the JRXML path to the first existing directory; if none is found the
            // folder is null and the name resolves as a plain relative file.
            while ((fBaseFolder != null) && (!fBaseFolder.isDirectory()))
            {
                fBaseFolder = fBaseFolder.getParentFile();
            }

            // For example, "img/a.png" with JRXML "/r/rep.jrxml" is tried as "/r/img/a.png".
            fReturn = new File(fBaseFolder, sFilename);
            if (!fReturn.exists())
            {
                fReturn = new File(sFilename);
                if (!fReturn.exists())
                {
                    throw new FileNotFoundException("Relative file " + sFilename
                                    + " not found on this system");
                }
            }
        }
        else
        {
            fReturn = new File(sFilename);
            if (!fReturn.exists())
            {
                throw new FileNotFoundException("File " + sFilename + " not found on this system");
            }
        }
        return fReturn;
    }
}
