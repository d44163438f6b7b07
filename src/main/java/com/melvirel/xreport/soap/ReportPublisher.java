package com.melvirel.xreport.soap;

import com.melvirel.coe.util.xml.dom.NiceDOMWriter;
import com.melvirel.coe.util.xml.dom.XMLHelper;
import com.melvirel.coe.util.xml.dom.XPathHelper;
import com.melvirel.xreport.exception.MelvirelException;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.publish.ILogger;
import com.melvirel.xreport.publish.ImageWrapper;
import com.melvirel.xreport.publish.LocaleWrapper;
import com.melvirel.xreport.publish.ReportWrapper;
import com.melvirel.xreport.util.BASE64Util;
import com.melvirel.xreport.util.LDAPManager;
import com.melvirel.xreport.util.XMLStoreManager;
import com.melvirel.xreport.util.wsdl.WSDLGenerator;
import com.melvirel.xreport.util.wsdl.WSDLReader;
import com.eibus.directory.soap.DN;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Publishes a report as PublishXReport and the ISV loader send it: saves its images and locales,
 * compiles it with its subreports into the runtime folder and, for a published method, stores the
 * jrxml in the XML store and creates the report method in the directory.
 */
public class ReportPublisher
{
    /**
     * The log instance
     */
    private static final MelvirelLogger LOG = MelvirelLogger.getMelvirelLogger(ReportPublisher.class);

    /**
     * The logger handed to the report wrappers.
     */
    private static final ILogger WRAPPER_LOG = new ILogger()
    {
        public void debug(String sMessage)
        {
            LOG.debug(sMessage);
        }

        public void debug(String sMessage, Throwable tThrowable)
        {
            LOG.debug(sMessage, tThrowable);
        }

        public boolean isDebugEnabled()
        {
            return LOG.isDebugEnabled();
        }

        public void warn(String sMessage)
        {
            LOG.debug(sMessage);
        }
    };

    /**
     * The XML store version of the jrxml.
     */
    private String m_sVersion;
    /**
     * The organization the report is published in.
     */
    private String m_sOrganization;
    /**
     * The DN of the publishing user.
     */
    private String m_sUser;
    /**
     * The GUID of the publication.
     */
    private String m_sGUID;
    /**
     * The DN of the method set that gets the report method.
     */
    private String m_sMethodSetDN;
    /**
     * The namespace of the method set.
     */
    private String m_sMethodSetNamespace;

    /**
     * Creates a publisher for a report method.
     *
     * @param sVersion The XML store version of the jrxml.
     * @param sOrganization The organization DN.
     * @param sUser The user DN.
     * @param sGUID The GUID of the publication.
     * @param sMethodSetDN The DN of the method set.
     * @param sMethodSetNamespace The namespace of the method set.
     */
    public ReportPublisher(String sVersion, String sOrganization, String sUser, String sGUID,
            String sMethodSetDN, String sMethodSetNamespace)
    {
        m_sVersion = sVersion;
        m_sOrganization = sOrganization;
        m_sUser = sUser;
        m_sGUID = sGUID;
        m_sMethodSetDN = sMethodSetDN;
        m_sMethodSetNamespace = sMethodSetNamespace;
    }

    /**
     * Creates a publisher that only compiles the report (ISV load).
     *
     * @param sGUID The GUID of the publication.
     */
    public ReportPublisher(String sGUID)
    {
        m_sGUID = sGUID;
    }

    /**
     * Publishes the report element.
     *
     * @param reportNode The report element, as DOMWrapperHandler writes it.
     * @param baseXMLStoreKey The XML store folder of the jrxml.
     * @param compiledReportPath The runtime folder, relative to the install folder.
     * @param imagePath The absolute image folder, with forward slashes.
     * @param localePath The absolute locale folder, with forward slashes.
     * @param xmi The namespace bindings of the request.
     * @param publishMethod Whether the jrxml is stored and the report method created.
     * @throws XReportException In case of any error.
     */
    public void handleReport(int reportNode, String baseXMLStoreKey, String compiledReportPath,
            String imagePath, String localePath, XPathMetaInfo xmi, boolean publishMethod)
            throws XReportException
    {
        ReportWrapper rwReport;
        try
        {
            // The wrapper reads unprefixed paths, so the report is parsed without namespaces.
            Element eReport = XMLHelper.createDocumentFromXML(Node.writeToString(reportNode, false),
                    false).getDocumentElement();
            rwReport = ReportWrapper.parseDataFromXML(eReport, WRAPPER_LOG);
        }
        catch (MelvirelException e)
        {
            throw new XReportException(e, LogMessages.ERR_NOM_XML_PARSING, e.getMessage());
        }

        String sRuntimeFolder = (EIBProperties.getInstallDir() + compiledReportPath).replaceAll("\\\\", "/");
        String sJRXML = compileReport(rwReport, sRuntimeFolder, rwReport.getReportName(), imagePath, localePath);

        if (publishMethod)
        {
            publishMethod(rwReport.getReportName(), sJRXML, baseXMLStoreKey, compiledReportPath);
        }
    }

    /**
     * Saves the files of a report, points its expressions at them and compiles it, its
     * subreports first.
     *
     * @return The jrxml as it was compiled.
     */
    private String compileReport(ReportWrapper rwReport, String sRuntimeFolder, String sFileName,
            String imagePath, String localePath) throws XReportException
    {
        Element eJRXML = rwReport.getJRXML();
        String sName = rwReport.getReportName();

        for (Iterator<ImageWrapper> iImages = rwReport.getImages(); iImages.hasNext();)
        {
            ImageWrapper iw = iImages.next();
            String sImageFile = imagePath + "/" + iw.getImageName();
            saveFile(sImageFile, iw.getContent());

            // The designer wrote the expression as "images/<name>".
            if (!replaceExpression(eJRXML, ".//image/imageExpression", "\"images/" + iw.getImageName() + "\"",
                    "\"" + sImageFile + "\""))
            {
                throw new XReportException(LogMessages.ERR_COULD_NOT_FIND_IMAGE_EXPRESSION,
                        iw.getImageName(), sName);
            }
        }

        for (Iterator<LocaleWrapper> iLocales = rwReport.getLocales(); iLocales.hasNext();)
        {
            LocaleWrapper lw = iLocales.next();
            String sSuffix = "default".equals(lw.getLocale()) ? "" : "_" + lw.getLocale();
            saveFile(localePath + "/" + rwReport.getLocaleBaseName() + sSuffix + ".properties", lw.getContent());
        }

        for (Iterator<ReportWrapper> iSubReports = rwReport.getSubReports(); iSubReports.hasNext();)
        {
            ReportWrapper rwSubReport = iSubReports.next();
            String sSubReportFile = rwSubReport.getReportName() + ".jasper";
            compileReport(rwSubReport, sRuntimeFolder, sSubReportFile, imagePath, localePath);

            // The designer left the expression as the bare subreport name.
            if (!replaceExpression(eJRXML, ".//subreport/subreportExpression", rwSubReport.getReportName(),
                    "\"" + sRuntimeFolder + sSubReportFile + "\""))
            {
                throw new XReportException(LogMessages.ERR_COULD_NOT_FIND_SR_EXPRESSION,
                        rwSubReport.getReportName(), sName);
            }
        }

        String sJRXML = NiceDOMWriter.write(eJRXML, 4, true, true, true);
        try
        {
            JasperCompileManager.compileReportToFile(JRXmlLoader.load(new ByteArrayInputStream(sJRXML
                    .getBytes("UTF-8"))), sRuntimeFolder + sFileName);
        }
        catch (Exception e)
        {
            throw new XReportException(e, LogMessages.ERR_COMPILING_REPORT, sName, e.getMessage());
        }
        return sJRXML;
    }

    /**
     * Replaces the first expression that holds the given text.
     *
     * @return true if an expression was replaced.
     */
    private static boolean replaceExpression(Element eJRXML, String sXPath, String sOldText, String sNewText)
            throws XReportException
    {
        NodeList nlExpressions;
        try
        {
            nlExpressions = XPathHelper.selectNodeList(eJRXML, sXPath);
        }
        catch (Exception e)
        {
            throw new XReportException(e, LogMessages.ERR_NOM_XML_PARSING, e.getMessage());
        }

        for (int iCount = 0; iCount < nlExpressions.getLength(); iCount++)
        {
            org.w3c.dom.Node nExpression = nlExpressions.item(iCount);
            if (sOldText.equals(nExpression.getTextContent().trim()))
            {
                while (nExpression.getFirstChild() != null)
                {
                    nExpression.removeChild(nExpression.getFirstChild());
                }
                nExpression.appendChild(nExpression.getOwnerDocument().createCDATASection(sNewText));
                return true;
            }
        }
        return false;
    }

    /**
     * Saves base64 content into a file.
     */
    private static void saveFile(String sFile, String sContent) throws XReportException
    {
        try
        {
            BASE64Util.saveEncodedFileContent(new File(sFile), sContent);
        }
        catch (MelvirelException e)
        {
            throw new XReportException(e, LogMessages.ERR_SAVING_BASE64_FILE, sFile);
        }
    }

    /**
     * Stores the jrxml in the XML store and creates or updates the report method.
     */
    private void publishMethod(String sName, String sJRXML, String baseXMLStoreKey, String compiledReportPath)
            throws XReportException
    {
        String sKey = baseXMLStoreKey + sName + ".jrxml";
        Document dDoc = new Document();
        int iJRXML = 0;
        int iDataSetSchema = 0;
        int iWSDL = 0;

        try
        {
            try
            {
                iJRXML = dDoc.parseString(sJRXML);
            }
            catch (Exception e)
            {
                throw new XReportException(e, LogMessages.ERR_NOM_XML_PARSING, sJRXML);
            }

            try
            {
                iDataSetSchema = WSDLReader.getReportDataSetSchema(iJRXML, m_sOrganization, m_sUser, sName,
                        DN.getDN(m_sMethodSetDN).getRDN().getValue(), m_sMethodSetNamespace);
            }
            catch (Exception e)
            {
                throw new XReportException(e, LogMessages.ERR_GET_DATASET_PARAMS_WSDL, sName, e.getMessage());
            }

            iWSDL = new WSDLGenerator(sName, m_sMethodSetNamespace, iDataSetSchema,
                    Find.match(iJRXML, "fChild<parameter>")).getWDSL(dDoc);

            String sMethodDN = "cn=" + sName + "," + m_sMethodSetDN;
            int iTuple = dDoc.createElement("tuple");
            int iEntry = Node.createElement("entry", Node.createElement("new", iTuple));
            Node.setAttribute(iEntry, "dn", sMethodDN);
            addAttribute(iEntry, "objectclass", "top", "busmethod");
            addAttribute(iEntry, "cn", sName);
            addAttribute(iEntry, "busmethodsignature", Node.writeToString(iWSDL, false));
            addAttribute(iEntry, "busmethodimplementation", "<implementation type=\"XReport\"><definitionSrc>"
                    + sKey + "</definitionSrc><compiledSrc>" + compiledReportPath + "</compiledSrc><guid>"
                    + m_sGUID + "</guid></implementation>");

            // The stored jrxml holds the published image paths, which ImportXReport reads back.
            // The update request takes over the node.
            int iContent = iJRXML;
            iJRXML = 0;
            XMLStoreManager.updateObject(iContent, sKey, m_sVersion, m_sOrganization);
            LDAPManager.updateObject(iTuple, m_sOrganization, sMethodDN);
        }
        finally
        {
            if (iJRXML != 0)
            {
                Node.delete(iJRXML);
            }
            if (iDataSetSchema != 0)
            {
                Node.delete(iDataSetSchema);
            }
            if (iWSDL != 0)
            {
                Node.delete(iWSDL);
            }
        }
    }

    /**
     * Adds a directory attribute with its values to an entry.
     */
    private static void addAttribute(int iEntry, String sName, String... asValues)
    {
        int iAttribute = Node.createElement(sName, iEntry);
        for (String sValue : asValues)
        {
            Node.createTextElement("string", sValue, iAttribute);
        }
    }
}
