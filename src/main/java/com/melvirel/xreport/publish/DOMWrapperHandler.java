package com.melvirel.xreport.publish;

import com.melvirel.coe.util.xml.dom.XMLHelper;
import com.melvirel.xreport.connection.SOAPMessage;

import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * The purpose of this class is to create the SOAP request elements into which {@link ReportWrapper} contents will be
 * stored
 */
public class DOMWrapperHandler
{

    /**
     * This method creates an XML document containing an ImportXReport request SOAP message
     * 
     * @param sGUID The process GUID
     * @return the resulting Element
     */
    public static Element createImportXReportRequest(String sGUID)
    {
        // The guid travels as the only child of the ImportXReport method element.
        Element eReturn = SOAPMessage.createSoapMethod("http://schemas.melvirel.com/xreport/util/1.0", "ImportXReport");
        XMLHelper.createTextElement("guid", sGUID, eReturn);
        return eReturn;
    }

    /**
     * This method creates an XML document containing an PublishXReport request SOAP message
     * 
     * @param eJRXML
     * @param rwReport
     * @param sMethodSetNamespace
     * @param sMethodSetDN
     * @param sGUID
     * @return the resulting Element
     */
    public static Element createPublishXReportRequest(Element eJRXML, ReportWrapper rwReport,
            String sMethodSetNamespace, String sMethodSetDN, String sGUID)
    {
        Element eReturn = SOAPMessage.createSoapMethod("http://schemas.melvirel.com/xreport/util/1.0", "PublishXReport");
        XMLHelper.createTextElement("methodset", sMethodSetDN, eReturn);
        XMLHelper.createTextElement("namespace", sMethodSetNamespace, eReturn);
        // The guid element is written only when a guid is given; a null guid produces a request
        // without one.
        if (sGUID != null)
        {
            XMLHelper.createTextElement("guid", sGUID, eReturn);
        }
        // The report content comes from rwReport; its JRXML is embedded under report/jrxml.
        dumpReportWrapperToXML(rwReport, eReturn);
        return eReturn;
    }

    /**
     * This method converts an instance of {@link ReportWrapper} into valid XML
     * 
     * @param rwReport The {@link ReportWrapper} to convert
     * @param eParent The {@link Element} to add the content into
     */
    public static void dumpReportWrapperToXML(ReportWrapper rwReport, Element eParent)
    {
        // Produces the same structure parseDataFromXML reads back, so element names here and there
        // must change together.
        Element eReport = XMLHelper.createElement("report", eParent);
        XMLHelper.createTextElement("name", rwReport.getReportName(), eReport);

        // Add the JRXML
        Element eJRXML = XMLHelper.createElement("jrxml", eReport);
        // The JRXML belongs to another document, so it must be imported before it can be appended
        // here; the wrapper's own JRXML stays in its own document.
        eJRXML.appendChild(eJRXML.getOwnerDocument().importNode(rwReport.getJRXML().cloneNode(true), true));

        // Add the images
        Element eImages = XMLHelper.createElement("images", eReport);
        Iterator<ImageWrapper> iImages = rwReport.getImages();

        while (iImages.hasNext())
        {
            ImageWrapper iw = iImages.next();
            Element eImage = XMLHelper.createElement("image", eImages);

            XMLHelper.createTextElement("name", iw.getImageName(), eImage);
            XMLHelper.createTextElement("content", iw.getContent(), eImage);
        }

        // Add the I18N objects
        Iterator<LocaleWrapper> iLocales = rwReport.getLocales();
        // The locales element is created even when there are no locales, like images and
        // subreports.
        Element eLocales = XMLHelper.createElement("locales", eReport);

        while (iLocales.hasNext())
        {
            LocaleWrapper lw = iLocales.next();
            Element eLocale = XMLHelper.createElement("locale", eLocales);

            XMLHelper.createTextElement("name", lw.getLocale(), eLocale);
            XMLHelper.createTextElement("content", lw.getContent(), eLocale);
        }

        // Add the subreports
        Iterator<ReportWrapper> iSubReports = rwReport.getSubReports();
        Element eSubReports = XMLHelper.createElement("subreports", eReport);

        while (iSubReports.hasNext())
        {
            ReportWrapper rw = iSubReports.next();
            // Each subreport becomes a nested report element under subreports, built the same way
            // as the top-level report.
            dumpReportWrapperToXML(rw, eSubReports);
        }
    }
}
