package com.melvirel.xreport.util;

import com.melvirel.xreport.exception.MelvirelException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

/**
 * Contains utility classes to convert files to BASE64.
 */
public class BASE64Util
{
    /**
     * Returns a file content encoded in BASE64 format.
     *
     * @param   fFile   The file, whose content must be encoded as a BASE64 string
     *
     * @return  The encoded string.
     *
     * @throws  MelvirelException  In case of exceptions.
     */
    public static String getEncodedFileContent(File fFile)
                                        throws MelvirelException
    {
        // The MIME encoder breaks the output into lines, so the returned string contains line breaks
        // as well as Base64 characters.
        ByteArrayOutputStream  baosReturn = new ByteArrayOutputStream();
        FileInputStream        fIn = null;

        try
        {
            // Any failure, including a missing or unreadable file, is wrapped in a
            // MelvirelException. The finally block still closes the stream.
            fIn = new FileInputStream(fFile);
            baosReturn.write(Base64.getMimeEncoder().encode(fIn.readAllBytes()));
        }
        catch (Exception e)
        {
            throw new MelvirelException("Exception occured while reading files", e);
        }
        finally
        {
            if (fIn != null)
            {
                try
                {
                    fIn.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }

        // toString uses the platform default charset. Base64 output is plain ASCII, so it reads
        // the same under any ASCII-compatible charset.
        return baosReturn.toString();
    }
    
    /**
     * Saves the given encoded file contents in a file.
     * 
     * @param       fFile           The file in which the content must be saved.
     * @param       sContent        The encoded file contents.
     * 
     * @throws      MelvirelException
     */    
    public static void saveEncodedFileContent(File fFile, String sContent)
                                       throws MelvirelException
    {
        FileOutputStream  fos = null;

        try
        {
            // With append set to false, an existing file is truncated before decoding starts. A
            // decode failure can leave the file empty or only partly written.
            fos = new FileOutputStream(fFile, false);
            // A null sContent throws a NullPointerException here, which the catch below turns into
            // a MelvirelException.
            fos.write(Base64.getMimeDecoder().decode(sContent));
        }
        catch (Exception e)
        {
            throw new MelvirelException("Exception occured while saving file " + fFile.getAbsolutePath(), e);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    // Exceptions from flush or close are swallowed, so a write error at this point
                    // is not reported to the caller.
                    fos.flush();
                    fos.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }
}
