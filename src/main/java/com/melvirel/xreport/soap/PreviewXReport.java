package com.melvirel.xreport.soap;

import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.coe.util.xml.nom.XmlUtils;
import com.melvirel.xreport.connector.XReportTransaction;
import com.melvirel.xreport.connector.XReportTransactionObject;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.util.XMLStoreManager;
import com.eibus.soap.BodyBlock;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

/**
 * <p>
 * This class handles the <code>previewXReport</code> transaction in xreport connector.
 * </p>
 */
public class PreviewXReport extends XReportTransactionObject
{
    /**
     * Defines the exported contents, in case of records a string that contains XML string. In
     * case of excel and pdf, the base 64 encoded string of the exported result.
     */
    private String exportedContent = null;

    /**
     * JRXML header used by Jasper Report to making sure that, the parsed content from webstudio
     * is treated as jrxml.
     */
    private final String JR_XML_HEADER = 
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + //$NON-NLS-1$
        "<!DOCTYPE jasperReport PUBLIC \"-//JasperReports//DTD Report Design//EN\" " + //$NON-NLS-1$
        "\"http://jasperreports.sourceforge.net/dtds/jasperreport.dtd\">";  //$NON-NLS-1$

    /**
     * Creates a new XReportTransactionObject.
     * 
     * @param xtTransaction The parent XReportTransaction.
     * @param bbRequest The SOAP request block.
     * @param bbResponse The SOAP response block.
     */
    public PreviewXReport(XReportTransaction xtTransaction, BodyBlock bbRequest, BodyBlock bbResponse)
    {
        super(xtTransaction, bbRequest, bbResponse);
    }

    /** 
     * @see com.melvirel.xreport.connector.XReportTransactionObject#abort()
     */
    @Override
    public void abort()
    {
    }

    /**
     * @see com.melvirel.xreport.connector.XReportTransactionObject#commit()
     */
    @Override
    public void commit()
    {
        // Creates the XReport element.
        Node.createElementWithParentNS("XReport", exportedContent, getResponse().getXMLNode());  //$NON-NLS-1$
    }

    /**
     * Prepares to process the request, reads the jrxml from the xml store and tries exporting
     * the report using the JR API.
     * 
     * @throws XReportException In case of any error.
     */
    @Override
    public void prepare() throws XReportException
    {
        int iRequestNode = getRequest().getXMLNode();
        String sNamespaceURI = Node.getNamespaceURI(iRequestNode);
        XPathMetaInfo xmi = new XPathMetaInfo();
        xmi.addNamespaceBinding("ns", sNamespaceURI);  //$NON-NLS-1$

        // Reading the key attribute.
        int iKeyNode = XPathHelper.selectSingleNode(iRequestNode, "./ns:key", xmi);  //$NON-NLS-1$
        String sKey = XPathHelper.getStringValue(iKeyNode, "./text()", xmi);  //$NON-NLS-1$

        String sVersion = Node.getAttribute(iKeyNode, "version", "organization");  //$NON-NLS-1$ //$NON-NLS-2$

        // Check if the required parameters are sent in the request.
        if ((null == sKey) || (0 == sKey.length()))
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "key");  //$NON-NLS-1$
        }

        // Declaring variable for storing the document node of the xml store object.
        int xmlStoreObject = 0;

        // Declaring variable for storing the jrxml node.
        int jrXML = 0;

        try
        {
            // Assigning the document node of the xml store object.
            xmlStoreObject = XMLStoreManager.getObject(sKey, sVersion,
                    getTransaction().getOrganization());

            // Reading the jrxml node from the xml store object.
            jrXML = Find.firstMatch(xmlStoreObject, "<><tuple><old><jasperReport>"); //$NON-NLS-1$

            if (0 == jrXML)
            {
                // Not able to find the jrxml node in the xml store object.
                throw new XReportException(LogMessages.ERR_INVALID_JRXML, sKey);
            }

            // Compile and execute the report.
            compileAndExecuteReport(jrXML, sKey, iRequestNode, xmi);

        }
        finally
        {
            // Deleting the XMLStore document node.
            if (0 != xmlStoreObject)
            {
                Node.delete(Node.getRoot(xmlStoreObject));
                xmlStoreObject = 0;
            }
        }
    }

    /**
     * Compiles and executes the report.
     * 
     * @param jrXML The root jrxml node.
     * @param key The key.
     * @param requestNode The request node.
     * @param xmi The XPathMetaInfo instance.
     * @throws XReportException In case of any error.
     */
    private void compileAndExecuteReport(int jrXML, String key, int requestNode, XPathMetaInfo xmi)
            throws XReportException
    {
        String name = Node.getAttribute(jrXML, "name");  //$NON-NLS-1$
        String jrXMLString;

        try
        {
            // Unlink the jasperReport node.
            jrXML = Node.unlink(jrXML);
            // Removing the namespace from the jasperReport element since SOAP elements will
            // have a namespace definition that will corrupt the parsing of file.
            XmlUtils.removeNamespaceDeclarations(jrXML);
            // Write the jasperReport element to a string.
            jrXMLString = JR_XML_HEADER + Node.writeToString(jrXML, false);
        }
        finally
        {
            // Delete unlinked jasperReport node.
            if (0 != jrXML)
            {
                Node.delete(jrXML);
                jrXML = 0;
            }
        }

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug("XReport name: " + name); //$NON-NLS-1$
            getLogger().debug("XReport XML: " + jrXMLString); //$NON-NLS-1$
        }

        // Convert the jrxml string to a input stream which will be used to compile the report.
        InputStream jrXMLStream = new ByteArrayInputStream(jrXMLString.getBytes(StandardCharsets.UTF_8));

        // Reading the locale parameter sent in the request.
        String sLocale = XPathHelper.getStringValue(requestNode, "./ns:locale/text()", xmi);  //$NON-NLS-1$

        if ((null == sLocale) || (0 == sLocale.length()))
        {
            // Reading the locale from user profile since there is no locale sent in the request.
            sLocale = getTransaction().getSOAPTransaction().getLocale().toString();
        }
        
        sLocale = sLocale.replace('-', '_');

        // Gets the report parameters.
        int reportParameters = XPathHelper.selectSingleNode(requestNode, "./ns:reportparameters/text()", xmi);  //$NON-NLS-1$

        try
        {
            XReport xreport = new XReport(getTransaction(), getRequest(), getResponse());
            xreport.setParameters(reportParameters, sLocale);

            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("Compiling XReport."); //$NON-NLS-1$
            }

            // Compile the report.
            JasperReport jReport = JasperCompileManager.compileReport(jrXMLStream);

            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("Exporting XReport."); //$NON-NLS-1$
            }

            // Execute the report and store the result in the variable exportedContent. The html
            // images of a preview are written to the preview folder below the install folder.
            String sPreviewFolder = (EIBProperties.getInstallDir() + "/Web/xreport/preview").replaceAll("\\\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            exportedContent = xreport.exportReport(jReport, sPreviewFolder,  "html" , "", requestNode, ""); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
        }
        catch (JRException e)
        {
            throw new XReportException(e, LogMessages.ERR_JR_EXCEPTION, e.getMessage());
        }
    }
}
