package com.melvirel.xreport.example;

import com.melvirel.coe.util.xml.dom.NiceDOMWriter;
import com.melvirel.coe.util.xml.dom.XMLHelper;
import com.melvirel.xreport.publish.DOMWrapperHandler;
import com.melvirel.xreport.publish.ILogger;
import com.melvirel.xreport.publish.IWrapperCallback;
import com.melvirel.xreport.publish.ReportWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The designer side of the library, from the command line:
 * <ul>
 * <li><code>publish &lt;jrxml&gt; &lt;methodsetDN&gt; &lt;namespace&gt; [guid] &lt;out.xml&gt;</code> writes a
 * PublishXReport request envelope holding the report with its images, locale files and subreports. Without a
 * guid the request holds an empty one, so the connector makes one up.</li>
 * <li><code>import &lt;guid&gt; &lt;out.xml&gt;</code> writes an ImportXReport request envelope.</li>
 * <li><code>save &lt;response.xml&gt; &lt;folder&gt;</code> saves the report of an ImportXReport response
 * envelope into a folder, as a designer keeps it.</li>
 * </ul>
 */
public class DesignerExample
{
    /** Prints the library's messages. */
    private static final ILogger LOG = new ILogger()
    {
        @Override
        public void debug(String sMessage)
        {
            System.out.println(sMessage);
        }

        @Override
        public void debug(String sMessage, Throwable tThrowable)
        {
            System.out.println(sMessage + ": " + tThrowable);
        }

        @Override
        public boolean isDebugEnabled()
        {
            return true;
        }

        @Override
        public void warn(String sMessage)
        {
            System.err.println("WARNING: " + sMessage);
        }
    };

    /** Asked for a subreport that is not beside its report: there is nowhere else to look. */
    private static final IWrapperCallback CALLBACK = new IWrapperCallback()
    {
        @Override
        public String getSubreportFilepath(String sSubreportName, ReportWrapper rwReport)
        {
            throw new IllegalStateException("Subreport " + sSubreportName + " of " + rwReport.getFilename()
                + " not found in " + rwReport.getWorkingFolder());
        }
    };

    /**
     * Runs one command.
     *
     * @param args The command and its arguments.
     */
    public static void main(String[] args)
    {
        try
        {
            if (args.length >= 5 && args.length <= 6 && "publish".equals(args[0]))
            {
                ReportWrapper rwReport = ReportWrapper.getReportData(args[1], LOG, CALLBACK);
                String sGUID = args.length == 6 ? args[4] : "";
                Element eMethod = DOMWrapperHandler.createPublishXReportRequest(rwReport.getJRXML(), rwReport,
                    args[3], args[2], sGUID);
                write(eMethod.getOwnerDocument(), args[args.length - 1]);
            }
            else if (args.length == 3 && "import".equals(args[0]))
            {
                write(DOMWrapperHandler.createImportXReportRequest(args[1]).getOwnerDocument(), args[2]);
            }
            else if (args.length == 3 && "save".equals(args[0]))
            {
                Document dResponse;
                try (InputStream isIn = new FileInputStream(args[1]))
                {
                    // parseDataFromXML uses unprefixed XPaths, so the names must carry no namespace.
                    dResponse = XMLHelper.createDocumentFromStream(isIn, false);
                }
                Element eReport = (Element) dResponse.getElementsByTagName("report").item(0);
                if (eReport == null)
                {
                    throw new IllegalArgumentException("No report element in " + args[1]);
                }
                ReportWrapper rwReport = ReportWrapper.parseDataFromXML(eReport, LOG);
                rwReport.saveReportToFileSystem(new File(args[2]));
                System.out.println("Saved report " + rwReport.getReportName() + " into " + args[2]);
            }
            else
            {
                System.err.println("Usage: DesignerExample publish <jrxml> <methodsetDN> <namespace> [guid] <out.xml>");
                System.err.println("       DesignerExample import <guid> <out.xml>");
                System.err.println("       DesignerExample save <response.xml> <folder>");
                System.exit(2);
            }
        }
        catch (Exception e)
        {
            System.err.print("Failed:");
            for (Throwable t = e; t != null; t = t.getCause())
            {
                System.err.print(" " + t.getMessage());
            }
            System.err.println();
            System.exit(1);
        }
    }

    /**
     * Writes a request envelope as XML text.
     *
     * @param dEnvelope The envelope.
     * @param sFile The file to write.
     * @throws Exception If the file cannot be written.
     */
    private static void write(Document dEnvelope, String sFile)
        throws Exception
    {
        Files.write(new File(sFile).toPath(), NiceDOMWriter.write(dEnvelope, 4, true, true, true)
            .getBytes(StandardCharsets.UTF_8));
        System.out.println("Wrote " + sFile);
    }
}
