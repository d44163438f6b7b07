package com.melvirel.xreport;

import com.melvirel.coe.util.xml.dom.NiceDOMWriter;
import com.melvirel.xreport.publish.DOMWrapperHandler;
import com.melvirel.xreport.publish.ILogger;
import com.melvirel.xreport.publish.ReportWrapper;
import com.eibus.connector.nom.Connector;
import com.eibus.soap.Start;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * Test helper: starts the connector once per JVM with the README start, in a fresh install folder,
 * and sends requests through the bus as the start does.
 */
public final class Platform
{
    public static final String UTIL_NS = "http://schemas.melvirel.com/xreport/util/1.0";
    public static final String REPORTS_NS = "http://schemas.melvirel.com/reports/1.0";
    public static final String REPORTS_SET = "cn=Reports,cn=method sets,o=demo,cn=melvirel";
    public static final File INSTALL_DIR;

    static
    {
        try
        {
            INSTALL_DIR = Files.createTempDirectory("xreport-install").toFile();
            System.setProperty("install.dir", INSTALL_DIR.getAbsolutePath());
            Start.main(new String[0]);
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Platform()
    {
    }

    /**
     * Sends a request envelope through the bus.
     *
     * @return The response envelope as text.
     */
    public static String sendEnvelope(String sEnvelope) throws Exception
    {
        Document dDoc = new Document();
        int iRequest = dDoc.parseString(sEnvelope);
        int iResponse = Connector.getInstance("test").sendAndWait(iRequest);
        try
        {
            return Node.writeToString(iResponse, false);
        }
        finally
        {
            Node.delete(iResponse);
            Node.delete(iRequest);
        }
    }

    /**
     * Sends a method element (as text) in an envelope.
     */
    public static String send(String sMethod) throws Exception
    {
        return sendEnvelope("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
                + sMethod + "</SOAP:Body></SOAP:Envelope>");
    }

    /**
     * Sends an XReportUtil request with the given content.
     */
    public static String util(String sMethod, String sContent) throws Exception
    {
        return send("<" + sMethod + " xmlns=\"" + UTIL_NS + "\">" + sContent + "</" + sMethod + ">");
    }

    /**
     * Makes the publish request of the sample report of example/report, as the designer makes it.
     *
     * @return The request envelope as text.
     */
    public static String publishRequest(String sGUID) throws Exception
    {
        ReportWrapper rwReport = ReportWrapper.getReportData("example/report/Orders.jrxml", QUIET, null);
        return NiceDOMWriter.compactWrite(DOMWrapperHandler.createPublishXReportRequest(rwReport.getJRXML(),
                rwReport, REPORTS_NS, REPORTS_SET, sGUID).getOwnerDocument().getDocumentElement());
    }

    /**
     * Publishes the sample report under the given GUID.
     *
     * @return The response envelope as text.
     */
    public static String publishSample(String sGUID) throws Exception
    {
        return sendEnvelope(publishRequest(sGUID));
    }

    /**
     * Runs the sample report method with the given content.
     */
    public static String runSample(String sContent) throws Exception
    {
        return send("<Orders xmlns=\"" + REPORTS_NS + "\">" + sContent + "</Orders>");
    }

    /**
     * Runs the given code and returns what it wrote to stderr, where the platform logs alerts.
     */
    public static String stderrOf(ThrowingRunnable trCode) throws Exception
    {
        PrintStream psErr = System.err;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        System.setErr(new PrintStream(baos, true));
        try
        {
            trCode.run();
        }
        finally
        {
            System.setErr(psErr);
        }
        return baos.toString();
    }

    /**
     * Code that may throw.
     */
    public interface ThrowingRunnable
    {
        void run() throws Exception;
    }

    private static final ILogger QUIET = new ILogger()
    {
        public void debug(String sMessage)
        {
        }

        public void debug(String sMessage, Throwable tThrowable)
        {
        }

        public boolean isDebugEnabled()
        {
            return false;
        }

        public void warn(String sMessage)
        {
        }
    };
}
