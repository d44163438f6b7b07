/*
 * Sends XReportUtil requests that need no published report, each through util() with its
 * parameters as XML text. Path lookups and faults are checked in the response text. Preview and
 * import work on jrxml saved first with store(), and some tests write into the platform's shared
 * locale folder under INSTALL_DIR. The alert and counter tests capture standard error through
 * Platform.stderrOf and search it.
 */
package com.melvirel.xreport.soap;

import static com.melvirel.xreport.Platform.INSTALL_DIR;
import static com.melvirel.xreport.Platform.send;
import static com.melvirel.xreport.Platform.util;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvirel.xreport.Platform;
import com.eibus.soap.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The XReportUtil requests that need no published report, and the publish failure alert.
 */
public class UtilityJobsTest
{
    /**
     * JasperReports' jrxml namespace, set on every stored report.
     */
    private static final String JRXML_NS = "http://jasperreports.sourceforge.net/jasperreports";

    @Test
    public void pathsByGuidAndByName() throws Exception
    {
        String sByGuid = util("GetXReportPath", "<guid>g1</guid>");
        String sByName = util("GetXReportPath", "<name>r1</name>");
        // The runtime path by guid is INSTALL_DIR plus "Web/xreport/runtime/g1/", trailing slash
        // included; the images and locales paths sit beneath it.
        String sRuntime = INSTALL_DIR.getAbsolutePath() + "/Web/xreport/runtime/g1/";

        assertTrue(sByGuid, sByGuid.contains("<FilePath>" + sRuntime + "</FilePath>"));
        assertTrue(sByGuid.contains("<ImagePath>" + sRuntime + "images</ImagePath>"));
        assertTrue(sByGuid.contains("<LocalePath>" + sRuntime + "locales</LocalePath>"));
        // By name only the start of the path is checked, and the name is echoed before it.
        assertTrue(sByName, sByName.contains("<name>r1</name><FilePath>" + INSTALL_DIR.getAbsolutePath()));
    }

    @Test
    public void missingParameterGivesAFault() throws Exception
    {
        String sResponse = util("GetXReportPath", "");

        // With neither name nor guid the fault names both as "name/guid".
        assertTrue(sResponse, sResponse.contains("<faultstring>Missing required parameter: name/guid</faultstring>"));
    }

    @Test
    public void mailProfilesOfTheOrganization() throws Exception
    {
        String sResponse = util("GetMailProfiles", "");

        assertTrue(sResponse, sResponse.contains("<book><profile"));
        assertTrue(sResponse.contains("<mail>jdoe@example.com</mail>"));
    }

    @Test
    public void methodFieldsOfTheSampleDataMethod() throws Exception
    {
        String sResponse = util("GetMethodFields", "<method>GetOrders</method>"
                + "<namespace>http://schemas.melvirel.com/sample/1.0</namespace>");

        assertTrue(sResponse, sResponse.contains(
                "<GetOrders xmlns=\"http://schemas.melvirel.com/sample/1.0\"><customer/></GetOrders>"));
    }

    @Test
    public void previewOfAStoredJrxmlGivesItsHtml() throws Exception
    {
        // A stored report's bundle is found in the shared locale folder, which the platform puts on the class path.
        Files.write(new File(INSTALL_DIR, "xreport/lib/locales/Hello.properties").toPath(),
                "hello.text=Preview works".getBytes());
        // The text field resolves hello.text from the Hello bundle written above; the static text
        // holds non-ASCII characters.
        store("/test/Hello.jrxml", "<jasperReport xmlns=\"" + JRXML_NS + "\" name=\"Hello\" pageWidth=\"200\" "
                + "pageHeight=\"100\" columnWidth=\"200\" leftMargin=\"0\" rightMargin=\"0\" topMargin=\"0\" "
                + "bottomMargin=\"0\" resourceBundle=\"Hello\"><title><band height=\"40\"><textField><reportElement "
                + "x=\"0\" y=\"0\" width=\"200\" height=\"20\"/><textFieldExpression>$R{hello.text}</textFieldExpression>"
                + "</textField><staticText><reportElement x=\"0\" y=\"20\" width=\"200\" height=\"20\"/>"
                + "<text>Aperçu €</text></staticText></band></title></jasperReport>");

        String sResponse = util("PreviewXReport", "<key>/test/Hello.jrxml</key>");

        // The html comes back escaped inside the XReport element.
        assertTrue(sResponse, sResponse.contains("<XReport>&lt;html"));
        assertTrue(sResponse.contains("Preview works"));
        assertTrue("non-ASCII text, whatever the default charset", sResponse.contains("Aperçu €"));
    }

    @Test
    public void importByKeyReturnsTheJrxmlWithItsImages() throws Exception
    {
        // More than one read buffer, so the image is encoded in several chunks.
        byte[] abImage = new byte[3000];
        // Seed 1 makes the random image bytes the same on every run.
        new Random(1).nextBytes(abImage);
        File fImage = new File(INSTALL_DIR, "big.png");
        Files.write(fImage.toPath(), abImage);
        // The image expression is the image file's quoted absolute path.
        store("/test/Big.jrxml", "<jasperReport xmlns=\"" + JRXML_NS + "\" name=\"Big\"><title><band height=\"20\">"
                + "<image><imageExpression>\"" + fImage.getAbsolutePath() + "\"</imageExpression></image>"
                + "</band></title></jasperReport>");

        String sResponse = util("ImportXReport", "<key>/test/Big.jrxml</key>");

        assertTrue(sResponse, sResponse.contains("name=\"Big\""));
        // The image is named by its file name only, and its base64 content runs up to the next
        // '<'.
        Matcher m = Pattern.compile("<image name=\"big.png\">([^<]*)</image>").matcher(sResponse);
        assertTrue(sResponse, m.find());
        // The MIME decoder also accepts line breaks between encoded chunks.
        assertArrayEquals(abImage, java.util.Base64.getMimeDecoder().decode(m.group(1)));
    }

    @Test
    public void importByKeyTakesOnlyTheBundlesOwnLocales() throws Exception
    {
        File fLocales = new File(INSTALL_DIR, "xreport/lib/locales");
        // Own_nl.properties belongs to bundle Own; OwnOther.properties only starts with the
        // bundle's name.
        Files.write(new File(fLocales, "Own_nl.properties").toPath(), "a=b".getBytes());
        Files.write(new File(fLocales, "OwnOther.properties").toPath(), "a=b".getBytes());
        store("/test/Own.jrxml", "<jasperReport xmlns=\"" + JRXML_NS + "\" name=\"Own\" resourceBundle=\"Own\"/>");

        String sResponse = util("ImportXReport", "<key>/test/Own.jrxml</key>");

        // The locale is named by its full file name.
        assertTrue(sResponse, sResponse.contains("<locale name=\"Own_nl.properties\">"));
        assertFalse(sResponse.contains("OwnOther"));

        // Without the locale folder the report comes back without locales.
        File fAway = new File(INSTALL_DIR, "xreport/lib/locales.away");
        // The rename must succeed, and the finally block puts the folder back even if the request
        // throws, so later tests still find it.
        assertTrue(fLocales.renameTo(fAway));
        try
        {
            sResponse = util("ImportXReport", "<key>/test/Own.jrxml</key>");
        }
        finally
        {
            assertTrue(fAway.renameTo(fLocales));
        }
        assertTrue(sResponse, sResponse.contains("name=\"Own\""));
        assertFalse(sResponse.contains("<locale"));
    }

    @Test
    public void failedPublishIssuesThePublishAlert() throws Exception
    {
        // A one-element array lets the lambda hand the response out, since a lambda cannot assign
        // a local variable.
        String[] asResponse = new String[1];
        String sErr = Platform.stderrOf(() -> asResponse[0] = util("PublishXReport",
                "<namespace>" + Platform.REPORTS_NS + "</namespace><report/>"));

        assertTrue(asResponse[0], asResponse[0].contains("Missing required parameter: methodset"));
        // The alert goes to standard error, apart from the fault in the response.
        assertTrue(sErr, sErr.contains("ALERT ERROR XReport Connector: Publishing a report failed"));
    }

    @Test
    public void countersAreReadThroughTheConnectorsProperties() throws Exception
    {
        File fRequest = new File(INSTALL_DIR, "counted.xml");
        // An envelope holding an empty PublishXReport request in the util namespace.
        Files.write(fRequest.toPath(), ("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP:Body><PublishXReport xmlns=\"" + Platform.UTIL_NS + "\"/></SOAP:Body></SOAP:Envelope>").getBytes());

        // Start.main is run on the request file, and its standard error is captured.
        String sErr = Platform.stderrOf(() -> Start.main(new String[] { fRequest.getPath() }));

        // The counter lines carry the counter's name, its description in parentheses and its
        // value.
        assertTrue(sErr, sErr.contains("numOfReportsPublished (Number of reports published) = 1"));
        assertTrue(sErr.contains("numOfReportsExecuted (Number of reports executed) = 0"));
    }

    private static void store(String sKey, String sContent) throws Exception
    {
        // Saves the content under the key at organization level; any fault in the answer fails the
        // test.
        assertFalse(send("<UpdateXMLObject xmlns=\"http://schemas.melvirel.com/1.0/xmlstore\"><tuple key=\"" + sKey
                + "\" version=\"organization\"><new>" + sContent + "</new></tuple></UpdateXMLObject>").contains("Fault"));
    }
}
