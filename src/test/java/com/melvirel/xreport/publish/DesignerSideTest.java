/*
 * Checks both directions of the designer round trip. A publish request is built from the jrxml,
 * written to text and parsed back namespace-aware, then searched for the report's image, locales
 * and subreport. An import response is built, reparsed without namespace awareness and saved into
 * a temporary folder, and the written files are compared byte for byte with the sample. The name
 * helpers at the end match elements on local name, or on node name when there is none, so one
 * lookup works on both kinds of parse. The third test builds a small report on disk to show what
 * stays out of a request.
 */
package com.melvirel.xreport.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvirel.coe.util.xml.dom.NiceDOMWriter;
import com.melvirel.coe.util.xml.dom.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The designer side of the library on the sample report in example/report: a publish request made from the jrxml
 * on disk, and a report as ImportXReport returns it saved into a folder.
 */
public class DesignerSideTest
{
    /**
     * The namespace the report element must carry in a publish request; it is also bound on the
     * import response built below.
     */
    private static final String UTIL_NS = "http://schemas.melvirel.com/xreport/util/1.0";
    /**
     * Passed to the request builder and expected back unchanged in its methodset element.
     */
    private static final String METHODSET = "cn=Reports,cn=method sets,o=demo,cn=melvirel";
    private static final File REPORT_DIR = new File("example/report");

    /**
     * Drops every message and reports debug as off, so the report wrapper writes no debug output.
     */
    private static final ILogger LOG = new ILogger()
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

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files saved by one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder m_tfFolder = new TemporaryFolder();

    /**
     * The request text holds the report in the PublishXReport namespace with its image, both locales and the
     * subreport, and the expressions rewritten as the connector expects them.
     */
    @Test
    public void publishRequestFromJrxml() throws Exception
    {
        // readSample fails the test if any subreport of the sample cannot be resolved.
        ReportWrapper rwReport = readSample();
        // The arguments are the report namespace, the method set DN and guid "g1", which comes
        // back in the guid element.
        Element eMethod = DOMWrapperHandler.createPublishXReportRequest(rwReport.getJRXML(), rwReport,
            "http://schemas.melvirel.com/reports/1.0", METHODSET, "g1");
        // The connector reads the request text namespace-aware, with the method's namespace bound.
        Document dRequest = XMLHelper.createDocumentFromXML(
            NiceDOMWriter.write(eMethod.getOwnerDocument(), 4, true, true, true), true);
        // first() searches the whole document in order and returns the earliest element with that
        // local name.
        Element ePublish = first(dRequest, "PublishXReport");
        Element eReport = child(ePublish, "report");

        assertEquals(UTIL_NS, eReport.getNamespaceURI());
        assertEquals(METHODSET, child(ePublish, "methodset").getTextContent());
        assertEquals("g1", child(ePublish, "guid").getTextContent());
        // The image expression stays the quoted relative path "images/logo.png".
        assertEquals("\"images/logo.png\"", first(dRequest, "imageExpression").getTextContent());
        // The subreport expression is cut down to the bare subreport name, OrdersSummary.
        assertEquals("OrdersSummary", first(dRequest, "subreportExpression").getTextContent());

        Element eImage = child(child(eReport, "images"), "image");
        assertEquals("logo.png", child(eImage, "name").getTextContent());
        // The image travels as base64 text, and decoding it must give exactly the bytes of the
        // file on disk.
        assertArrayEquals(bytes("logo.png"), decode(child(eImage, "content")));

        // Keyed by locale name: Orders.properties arrives as "default" and Orders_nl.properties as
        // "nl".
        Map<String, Element> hmLocales = new HashMap<>();
        for (Element eLocale : children(child(eReport, "locales"), "locale"))
        {
            hmLocales.put(child(eLocale, "name").getTextContent(), child(eLocale, "content"));
        }
        assertEquals(Set.of("default", "nl"), hmLocales.keySet());
        assertArrayEquals(bytes("Orders.properties"), decode(hmLocales.get("default")));
        assertArrayEquals(bytes("Orders_nl.properties"), decode(hmLocales.get("nl")));

        Element eSubReport = child(child(eReport, "subreports"), "report");
        assertEquals("OrdersSummary", child(eSubReport, "name").getTextContent());
        // The subreport's jrxml is embedded as a jasperReport element, so its name attribute can
        // be read directly.
        assertEquals("OrdersSummary", child(child(eSubReport, "jrxml"), "jasperReport").getAttribute("name"));
    }

    /**
     * A report element as ImportXReport by guid returns it, parsed without namespace awareness and saved, gives the
     * files a designer opens: the jrxml with its subreport expression restored, the image and the locale files.
     */
    @Test
    public void importedReportSavedToFolder() throws Exception
    {
        // A namespaced response element that the report is dumped into, as an ImportXReport answer
        // would hold it.
        Document dResponse = XMLHelper.createDocumentFromXML("<ImportXReportResponse xmlns=\"" + UTIL_NS + "\"/>",
            true);
        DOMWrapperHandler.dumpReportWrapperToXML(readSample(), dResponse.getDocumentElement());
        // Written compactly and reparsed with namespace awareness off, so local names are null and
        // the helpers fall back to node names.
        Document dReceived = XMLHelper.createDocumentFromXML(NiceDOMWriter.compactWrite(dResponse), false);

        File fFolder = m_tfFolder.getRoot();
        // Saving writes the jrxml, the images folder and the locale files under fFolder.
        ReportWrapper.parseDataFromXML(first(dReceived, "report"), LOG).saveReportToFileSystem(fFolder);

        // The image lands under the relative path its expression names.
        assertArrayEquals(bytes("logo.png"), Files.readAllBytes(new File(fFolder, "images/logo.png").toPath()));
        assertArrayEquals(bytes("Orders.properties"),
            Files.readAllBytes(new File(fFolder, "Orders.properties").toPath()));
        assertArrayEquals(bytes("Orders_nl.properties"),
            Files.readAllBytes(new File(fFolder, "Orders_nl.properties").toPath()));
        assertEquals("OrdersSummary",
            read(new File(fFolder, "OrdersSummary.jrxml")).getDocumentElement().getAttribute("name"));

        Document dSaved = read(new File(fFolder, "Orders.jrxml"));
        // On save the bare subreport name becomes SUBREPORT_DIR plus the compiled file name
        // "OrdersSummary.jasper".
        assertEquals("$P{SUBREPORT_DIR} + \"OrdersSummary.jasper\"",
            first(dSaved, "subreportExpression").getTextContent());
        assertEquals("\"images/logo.png\"", first(dSaved, "imageExpression").getTextContent());
    }

    /**
     * An image given by a quoted web address stays a web address, and a properties file that only ends with the
     * bundle's name is no locale of the report.
     */
    @Test
    public void webImageAndForeignPropertiesStayOutOfThePublishRequest() throws Exception
    {
        File fFolder = m_tfFolder.getRoot();
        // A report with no subreport, bundle "Msgs" and one image given as a quoted http address.
        Files.write(new File(fFolder, "Msgs.jrxml").toPath(), ("<jasperReport name=\"Msgs\" resourceBundle=\"Msgs\">"
            + "<title><band height=\"20\"><image><imageExpression>\"http://www.example.com/logo.png\"</imageExpression>"
            + "</image></band></title></jasperReport>").getBytes());
        Files.write(new File(fFolder, "Msgs.properties").toPath(), "hello=Hello".getBytes());
        // "OldMsgs.properties" ends with "Msgs.properties" but has another base name, so it must
        // not count as a locale.
        Files.write(new File(fFolder, "OldMsgs.properties").toPath(), "hello=Old".getBytes());

        // A null resolver is enough because this report has no subreport.
        ReportWrapper rwReport = ReportWrapper.getReportData(new File(fFolder, "Msgs.jrxml").getPath(), LOG, null);

        // No image is collected, because the only expression is a web address.
        assertFalse(rwReport.getImages().hasNext());
        assertEquals("\"http://www.example.com/logo.png\"", first(rwReport.getJRXML().getOwnerDocument(),
            "imageExpression").getTextContent());
        List<String> lLocales = new ArrayList<>();
        rwReport.getLocales().forEachRemaining(lwLocale -> lLocales.add(lwLocale.getLocale()));
        // Only Msgs.properties is taken, under the name "default".
        assertEquals(List.of("default"), lLocales);
    }

    private static ReportWrapper readSample() throws Exception
    {
        // The resolver throws for any subreport name it is asked about, so an unresolved subreport
        // fails the test with that name in the message.
        return ReportWrapper.getReportData(new File(REPORT_DIR, "Orders.jrxml").getPath(), LOG,
            (sName, rwReport) -> {
                throw new AssertionError("Subreport " + sName + " not found");
            });
    }

    private static byte[] bytes(String sName) throws Exception
    {
        return Files.readAllBytes(new File(REPORT_DIR, sName).toPath());
    }

    private static byte[] decode(Element eContent)
    {
        // The MIME decoder accepts line breaks inside the base64 text.
        return Base64.getMimeDecoder().decode(eContent.getTextContent());
    }

    private static Document read(File fFile) throws Exception
    {
        try (InputStream isIn = new FileInputStream(fFile))
        {
            // Parsed without namespace awareness, like the documents the connector reads.
            return XMLHelper.createDocumentFromStream(isIn, false);
        }
    }

    private static String name(Node n)
    {
        // A parser without namespace awareness leaves the local name null; the node name then
        // keeps any prefix, e.g. "SOAP:Body".
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static Element first(Document dDoc, String sName)
    {
        // "*" matches every element, in document order.
        NodeList nl = dDoc.getElementsByTagName("*");
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (sName.equals(name(nl.item(i))))
            {
                return (Element) nl.item(i);
            }
        }
        // Null when nothing matches, so a missing element shows up as a NullPointerException in
        // the caller.
        return null;
    }

    private static List<Element> children(Element eParent, String sName)
    {
        List<Element> lReturn = new ArrayList<>();
        // Only direct children are checked; text and other non-element nodes are skipped.
        for (Node n = eParent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && sName.equals(name(n)))
            {
                lReturn.add((Element) n);
            }
        }
        return lReturn;
    }

    private static Element child(Element eParent, String sName)
    {
        // get(0) throws IndexOutOfBoundsException when there is no such child, which fails the
        // test at once.
        return children(eParent, sName).get(0);
    }
}
