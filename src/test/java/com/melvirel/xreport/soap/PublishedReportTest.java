/*
 * Runs the jobs of a published report end to end against an installed platform through the
 * Platform helpers. The sample is published once under GUID before any test runs, and every test
 * then shares that publication. Results are checked in the response text or in files the platform
 * writes under INSTALL_DIR: the runtime, stored, mail and printer folders. The ISV test unloads
 * and reloads GUID's runtime. The removal test publishes a second guid and publishes GUID again at
 * its end. The exact counts of stored files and mails hold only if those folders start with no
 * matching entries.
 */
package com.melvirel.xreport.soap;

import static com.melvirel.xreport.Platform.INSTALL_DIR;
import static com.melvirel.xreport.Platform.publishSample;
import static com.melvirel.xreport.Platform.runSample;
import static com.melvirel.xreport.Platform.util;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvirel.xreport.Platform;
import com.melvirel.xreport.isv.XReportsISVLoader;
import com.eibus.contentmanagement.ISVPackage;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of a published report, on the sample report of example/report: publish, run, list,
 * request fields, import, ISV content, schedule and removal.
 */
public class PublishedReportTest
{
    private static final String GUID = "orders_test";
    /**
     * The runtime folder the platform creates for GUID; the ISV test watches it vanish and come
     * back.
     */
    private static final File RUNTIME = new File(INSTALL_DIR, "Web/xreport/runtime/" + GUID);

    @BeforeClass
    public static void publish() throws Exception
    {
        // The publish response must name the guid, or no test in the class runs.
        assertTrue(publishSample(GUID).contains("<guid>" + GUID + "</guid>"));
    }

    @Test
    public void publishedReportRunsAsHtmlWithItsParameters() throws Exception
    {
        // Title is a report parameter; customer is a dataset parameter in the sample namespace
        // that filters the query.
        String sResponse = runSample("<outputformat>html</outputformat><reportparameters>"
                + "<parameter name=\"Title\">Orders of ACME</parameter></reportparameters><datasetparameters>"
                + "<customer xmlns=\"http://schemas.melvirel.com/sample/1.0\">ACME</customer></datasetparameters>");

        assertTrue(sResponse, sResponse.contains("Orders of ACME"));
        assertTrue(sResponse.contains("Rocket skates"));
        // Hammock belongs to another customer, so its absence shows the dataset parameter reached
        // the query.
        assertFalse("only ACME's orders", sResponse.contains("Hammock"));
        // The published image appears as an image reference in the html output.
        assertTrue("the published image", sResponse.contains("img_0_0_0"));
        // The subreport runs its own unfiltered query, so it counts all four orders despite the
        // ACME filter.
        assertTrue("the subreport, with its own soap query", sResponse.contains("Orders of all customers: 4"));
    }

    @Test
    public void publishedReportRunsAsPdf() throws Exception
    {
        // between() takes the base64 text inside the first XReport element.
        String sContent = between(runSample("<outputformat>pdf</outputformat>"), "<XReport>", "</XReport>");

        // ISO-8859-1 maps each byte to one character, so the check works on the raw "%PDF" header
        // bytes.
        assertTrue(new String(Base64.getMimeDecoder().decode(sContent), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void pageNumberRunGivesLastPageAndSession() throws Exception
    {
        // Page 5 of a one-page report is asked for; the answer still gives lastpagenr 1 and a
        // session id.
        String sResponse = runSample("<outputformat pagenr=\"5\">html</outputformat>");

        assertTrue(sResponse, sResponse.contains("lastpagenr=\"1\""));
        assertTrue(sResponse.contains("sessionid=\""));
    }

    @Test
    public void storeMailtoAndPrintDeliverInsteadOfAnswering() throws Exception
    {
        String sStored = runSample("<outputformat>pdf</outputformat><store>stored</store>");
        String sMailed = runSample("<outputformat>html</outputformat><mailto>deliver@example.com</mailto>");
        String sPrinted = runSample("<outputformat print=\"true\">html</outputformat>");

        for (String sResponse : new String[] { sStored, sMailed, sPrinted })
        {
            // None of the three answers carries the report inline; each is delivered somewhere
            // else.
            assertFalse(sResponse, sResponse.contains("<XReport"));
        }
        // The stored run must leave exactly one file in INSTALL_DIR/stored.
        assertEquals(1, new File(INSTALL_DIR, "stored").list().length);
        // mailsTo counts mail files that contain the address, so exactly one mail went to it.
        assertEquals(1, mailsTo("deliver@example.com"));
        assertTrue(new File(INSTALL_DIR, "printer").list().length > 0);
    }

    @Test
    public void publishedReportIsListedWithItsRequest() throws Exception
    {
        String sList = util("GetPublishedXReports", "");
        // Asks for the request fields of the published Orders method in the reports namespace.
        String sFields = util("GetMethodFields", "<method>Orders</method><namespace>" + Platform.REPORTS_NS
                + "</namespace>");

        assertTrue(sList, sList.contains("<dn>" + Platform.REPORTS_SET + "</dn>"));
        assertTrue(sList.contains("<xreport guid=\"" + GUID + "\" name=\"Orders\"/>"));
        // The dataset parameter appears as an empty element, next to the reportparameters block.
        assertTrue(sFields, sFields.contains("<customer xmlns=\"http://schemas.melvirel.com/sample/1.0\"/>"));
        assertTrue(sFields.contains("<reportparameters>"));
    }

    @Test
    public void importByGuidReturnsThePublishFile() throws Exception
    {
        // Import by guid returns the publish file, including the subreport by name.
        String sResponse = util("ImportXReport", "<guid>" + GUID + "</guid>");

        assertTrue(sResponse, sResponse.contains("<report guid=\"" + GUID + "\""));
        assertTrue(sResponse.contains("<name>OrdersSummary</name>"));
    }

    @Test
    public void isvContentLoadsTheReportAgain() throws Exception
    {
        String sContent = util("GetISVXmlForReports", "<guids><guid>" + GUID + "</guid></guids>");
        Document dDoc = new Document();
        // The native parser returns node handles as ints; this finds the xreports node in the
        // response.
        int iContent = Find.firstMatch(dDoc.parseString(sContent), "?<xreports>");
        XReportsISVLoader xlLoader = new XReportsISVLoader();

        // Unloading removes the runtime folder, which the next assertion checks before the content
        // is loaded again.
        xlLoader.unload(new ISVPackage(), iContent, 0, false);
        assertFalse(RUNTIME.exists());
        xlLoader.load(new ISVPackage(), iContent, 0);

        assertTrue(new File(RUNTIME, "Orders").exists());
        assertTrue(new File(RUNTIME, "OrdersSummary.jasper").exists());
        // With no customer parameter the run covers all customers, so Hammock shows up again.
        assertTrue(runSample("<outputformat>html</outputformat>").contains("Hammock"));
    }

    @Test
    public void scheduledRequestRunsAtStartAndEachInterval() throws Exception
    {
        // Start is one second ahead and end one second after it, with interval 1; the test expects
        // exactly two runs, at the start and one interval later.
        Instant iStart = Instant.now().plusSeconds(1);
        String sResponse = util("ScheduleXReport", "<startdate>" + iStart + "</startdate><enddate>"
                + iStart.plusSeconds(1) + "</enddate><interval>1</interval><request><Orders xmlns=\""
                + Platform.REPORTS_NS + "\"><outputformat>pdf</outputformat><mailto>scheduled@example.com</mailto>"
                + "</Orders></request>");

        assertFalse(sResponse, sResponse.contains("Fault"));
        // Four seconds reaches past the end date, so every scheduled run has had time to mail.
        Thread.sleep(4000);
        assertEquals(2, mailsTo("scheduled@example.com"));
    }

    @Test
    public void scheduleRejectsBadRanges() throws Exception
    {
        String sRequest = "<request><Orders xmlns=\"" + Platform.REPORTS_NS + "\"/></request>";
        String sFuture = "<enddate>" + Instant.now().plusSeconds(3600) + "</enddate>";

        // No startdate at all gives the missing-parameter fault.
        assertTrue(util("ScheduleXReport", sFuture + sRequest).contains("Missing required parameter: startdate"));
        // An end date before the start date is rejected.
        assertTrue(util("ScheduleXReport", "<startdate>2026-01-02T00:00:00Z</startdate>"
                + "<enddate>2026-01-01T00:00:00Z</enddate>" + sRequest).contains("before its start date"));
        // Both dates lie in the past, so the schedule would start after its end date had already
        // gone.
        assertTrue(util("ScheduleXReport", "<startdate>2020-01-01T00:00:00Z</startdate>"
                + "<enddate>2020-01-02T00:00:00Z</enddate>" + sRequest).contains("after the end date"));
        // The date range here is acceptable, so only the request namespace that matches no report
        // causes the fault.
        assertTrue(util("ScheduleXReport", "<startdate>2020-01-01T00:00:00Z</startdate>" + sFuture
                + "<request><Orders xmlns=\"urn:other\"/></request>").contains("Could not find the definition"));
    }

    @Test
    public void publishFailsOnAnImageThatNoExpressionNames() throws Exception
    {
        // Renaming the image in the publish request leaves an image that no imageExpression of
        // Orders names.
        String sResponse = Platform.sendEnvelope(Platform.publishRequest("broken_image").replace(
                "<name>logo.png</name>", "<name>other.png</name>"));

        assertTrue(sResponse, sResponse.contains("Could not find the expression of image other.png in report Orders"));
    }

    @Test
    public void updateRemovesTheReportMethod() throws Exception
    {
        publishSample("orders_removed");
        // The DN names the report method Orders, not the guid.
        String sDN = "cn=Orders,cn=Reports,cn=method sets,o=demo,cn=melvirel";

        util("UpdateXReport", "<dn>" + sDN + "</dn>");

        assertFalse(new File(INSTALL_DIR, "Web/xreport/runtime/orders_removed").exists());
        assertFalse(util("GetPublishedXReports", "").contains("orders_removed"));
        // GUID is published again so the later tests still find the Orders method.
        publishSample(GUID);
    }

    private static int mailsTo(String sAddress) throws Exception
    {
        int iCount = 0;
        // listFiles returns null if the mail folder does not exist, which then counts as zero
        // mails.
        File[] afMails = new File(INSTALL_DIR, "mail").listFiles();
        for (File fMail : afMails == null ? new File[0] : afMails)
        {
            // Adds one per file that mentions the address, however many times it appears in that
            // file.
            iCount += new String(Files.readAllBytes(fMail.toPath()), "UTF-8").contains(sAddress) ? 1 : 0;
        }
        return iCount;
    }

    private static String between(String sText, String sStart, String sEnd)
    {
        // The quoted tags match literally; DOTALL with the reluctant group takes text across lines
        // up to the nearest end tag.
        Matcher m = Pattern.compile(Pattern.quote(sStart) + "(.*?)" + Pattern.quote(sEnd), Pattern.DOTALL).matcher(sText);
        assertTrue(sText, m.find());
        return m.group(1);
    }
}
