// Stand-in for the host's printer: a print service lookup whose printer writes each job as PostScript into a folder.
package com.eibus.printer;

import com.eibus.util.system.EIBProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * Hands out a PostScript stream print service; each print job goes to the next file
 * {@code <install>/printer/<n>.ps}. Registered in META-INF/services/javax.print.PrintServiceLookup.
 */
public class FolderPrintServiceLookup extends PrintServiceLookup
{
    /**
     * @see javax.print.PrintServiceLookup#getPrintServices(javax.print.DocFlavor,
     *      javax.print.attribute.AttributeSet)
     */
    @Override
    public PrintService[] getPrintServices(DocFlavor dfFlavor, AttributeSet asAttributes)
    {
        StreamPrintService spsService = createService();
        return dfFlavor == null || spsService.isDocFlavorSupported(dfFlavor) ? new PrintService[] { spsService }
                : new PrintService[0];
    }

    /**
     * @see javax.print.PrintServiceLookup#getPrintServices()
     */
    @Override
    public PrintService[] getPrintServices()
    {
        return new PrintService[] { createService() };
    }

    /**
     * @see javax.print.PrintServiceLookup#getMultiDocPrintServices(javax.print.DocFlavor[],
     *      javax.print.attribute.AttributeSet)
     */
    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] adfFlavors, AttributeSet asAttributes)
    {
        return new MultiDocPrintService[0];
    }

    /**
     * @see javax.print.PrintServiceLookup#getDefaultPrintService()
     */
    @Override
    public PrintService getDefaultPrintService()
    {
        return createService();
    }

    /**
     * Creates a PostScript print service writing to a job file.
     */
    private static StreamPrintService createService()
    {
        StreamPrintServiceFactory spsfFactory = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.BYTE_ARRAY.POSTSCRIPT.getMimeType())[0];
        return spsfFactory.getPrintService(new JobFileOutputStream());
    }

    /**
     * Opens the next numbered file of the printer folder when the first byte is written, so a
     * service that prints nothing leaves no file.
     */
    private static final class JobFileOutputStream extends OutputStream
    {
        private OutputStream m_osFile;

        @Override
        public void write(int iByte) throws IOException
        {
            file().write(iByte);
        }

        @Override
        public void write(byte[] abData, int iOffset, int iLength) throws IOException
        {
            file().write(abData, iOffset, iLength);
        }

        @Override
        public void flush() throws IOException
        {
            if (m_osFile != null)
            {
                m_osFile.flush();
            }
        }

        @Override
        public void close() throws IOException
        {
            if (m_osFile != null)
            {
                m_osFile.close();
            }
        }

        private OutputStream file() throws IOException
        {
            if (m_osFile == null)
            {
                synchronized (JobFileOutputStream.class)
                {
                    File fFolder = new File(EIBProperties.getInstallDir(), "printer");
                    fFolder.mkdirs();
                    int iNumber = 1;
                    while (new File(fFolder, iNumber + ".ps").exists())
                    {
                        iNumber++;
                    }
                    m_osFile = new FileOutputStream(new File(fFolder, iNumber + ".ps"));
                }
            }
            return m_osFile;
        }
    }
}
