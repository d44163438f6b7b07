package com.melvirel.xreport.soap;

import com.melvirel.coe.util.FileUtils;
import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.xreport.connector.XReportTransaction;
import com.melvirel.xreport.connector.XReportTransactionObject;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.util.GUIDBasedUtils;
import com.eibus.directory.soap.DN;
import com.eibus.directory.soap.RDN;
import com.eibus.soap.BodyBlock;
import com.eibus.util.system.Native;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.XMLException;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * This class handles <code>PublishXReport</code> operation.
 * </p>
 * 
 */
public class PublishXReport extends XReportTransactionObject
{
    /**
     * GUID used to publish the report.
     */
    private String m_sGUID;

    /**
     * Stores if the connector should follow the old or the new style of publishing.
     */
    private boolean m_bUseGUID;

    /**
     * DN of the method to publish the contents.
     */
    private String m_sMethodSetDN = ""; //$NON-NLS-1$

    /**
     * Namespace of the method.
     */
    private String m_sMethodSetNamespace = ""; //$NON-NLS-1$

    /**
     * Creates a new XReportTransactionObject.
     * 
     * @param xtTransaction The parent XReportTransaction.
     * @param bbRequest The SOAP request block.
     * @param bbResponse The SOAP response block.
     */
    public PublishXReport(XReportTransaction xtTransaction, BodyBlock bbRequest, BodyBlock bbResponse)
    {
        super(xtTransaction, bbRequest, bbResponse);
    }

    /**
     * @see com.melvirel.xreport.connector.XReportTransactionObject#abort()
     */
    @Override
    public void abort()
    {
        // No cleanup to be done.
    }

    /**
     * @see com.melvirel.xreport.connector.XReportTransactionObject#commit()
     */
    @Override
    public void commit()
    {
        Node.createTextElement("guid", m_sGUID, getResponse().getXMLNode()); //$NON-NLS-1$
    }

    /**
     * @throws XReportException If any error occurs.
     * @see com.melvirel.xreport.connector.XReportTransactionObject#prepare()
     */
    @Override
    public void prepare() throws XReportException
    {
        try
        {
            preparePublish();
        }
        catch (XReportException | RuntimeException e)
        {
            // A failed publish issues the publish failure alert, as a failed run issues the
            // execution failure alert.
            getTransaction().getXReportConnector().issuePublishFailure(e, e.getMessage());
            throw e;
        }
    }

    /**
     * Reads the request and publishes the report.
     * 
     * @throws XReportException If any error occurs.
     */
    private void preparePublish() throws XReportException
    {
        int iRequestNode = getRequest().getXMLNode();

        String sNamespaceURI = Node.getNamespaceURI(iRequestNode);
        XPathMetaInfo xmi = new XPathMetaInfo();
        xmi.addNamespaceBinding("ns", sNamespaceURI); //$NON-NLS-1$

        // Reading the report details.
        int iReportNode = XPathHelper.selectSingleNode(iRequestNode, "./ns:report", xmi); //$NON-NLS-1$

        // Reading the methodset, and namespace details.
        m_sMethodSetDN = XPathHelper.getStringValue(iRequestNode, "./ns:methodset/text()", xmi); //$NON-NLS-1$
        m_sMethodSetNamespace = XPathHelper.getStringValue(iRequestNode, "./ns:namespace/text()", xmi); //$NON-NLS-1$

        // Check which type of publishing we should be using.
        m_bUseGUID = false;

        // Reading the GUID.
        int iGUID = XPathHelper.selectSingleNode(iRequestNode, "./ns:guid", xmi); //$NON-NLS-1$
        if (iGUID != 0)
        {
            // The new style of publishing is used, get the GUID.
            m_bUseGUID = true;

            m_sGUID = XPathHelper.getStringValue(iGUID, "./text()", xmi, ""); //$NON-NLS-1$ //$NON-NLS-2$

            // If we are not able to find it, we will generate a GUID for the publishing.
            if (m_sGUID.length() == 0)
            {
                m_sGUID = Native.createGuid();

                // The GUID may contain characters which are not liked by the component.
                // All non-word characters will be replaced by '_'.
                m_sGUID = m_sGUID.replaceAll("[\\W]+", "_");  //$NON-NLS-1$//$NON-NLS-2$
            }
        }

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug(
                    "Using " + (m_bUseGUID ? "new" : "old") + //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                            " style publishing. " + (m_bUseGUID ? "\nThe GUID to be used: " + m_sGUID : "")); //$NON-NLS-1$//$NON-NLS-2$
        }

        // Checking if the request has the report node.
        if (0 == iReportNode)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "report"); //$NON-NLS-1$
        }

        // Checking if the method set dn parameter present in the request.
        if ((null == m_sMethodSetDN) || (0 == m_sMethodSetDN.length()))
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "methodset"); //$NON-NLS-1$
        }

        // Checking if the namespace parameter present in the request.
        if ((null == m_sMethodSetNamespace) || (0 == m_sMethodSetNamespace.length()))
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "namespace"); //$NON-NLS-1$
        }

        // Publish the report.
        publishReport(iReportNode, xmi);
    }

    /**
     * Publishes a XReport.
     * 
     * @param iReportNode The XReport node.
     * @param xmi The XPathMetaInfo instance.
     * @throws XReportException In case of any errors.
     */
    private void publishReport(int iReportNode, XPathMetaInfo xmi)
            throws XReportException
    {
        RDN rdn = DN.getDN(m_sMethodSetDN).getRDN();
        if (rdn == null)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "methodsetDn");  //$NON-NLS-1$
        }

        if ((m_sGUID != null) && !isSingleNameComponent(m_sGUID))
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "guid");  //$NON-NLS-1$
        }

        String sBaseXMLStoreKey = GUIDBasedUtils.getXMLStoreKey(m_sGUID);

        // The compiled report will live in a directory.
        // /Web/xreport/runtime/<guid>/
        String sCompiledReportPath = GUIDBasedUtils.getRelativeRuntimeLocation(m_sGUID);
        String sAbsoluteReportPath = GUIDBasedUtils.getAbsoluteRuntimeLocation(m_sGUID);

        File fCompiledFile = new File(sAbsoluteReportPath);
        if (fCompiledFile.exists())
        {
            try
            {
                FileUtils.deleteRecursively(fCompiledFile);
            }
            catch (IOException e)
            {
                throw new XReportException(e, LogMessages.ERR_DELETING_PUBLISHED_FOLDER, fCompiledFile.getAbsolutePath());
            }
        }

        // Now recreate the directory and start adding the files.
        if (!fCompiledFile.mkdirs())
        {
            throw new XReportException(LogMessages.ERR_CREATE_RUNTIME_FOLDER, fCompiledFile.getAbsolutePath());
        }

        // The published images will live in a folder under
        // /Web/xreport/runtime/<guid>/images.
        File fImagePath = GUIDBasedUtils.getAbsoluteImageFile(m_sGUID);
        if (!fImagePath.mkdirs())
        {
            throw new XReportException(LogMessages.ERR_CREATE_IMAGE_FOLDER);
        }

        // The published locales will live in a folder under
        // /Web/xreport/runtime/<guid>/locales.
        File fLocalesPath = GUIDBasedUtils.getAbsoluteLocaleFile(m_sGUID);
        if (!fLocalesPath.mkdirs())
        {
            throw new XReportException(LogMessages.ERR_CREATE_LOCALE_FOLDER);
        }

        File fReportDetails = new File(fCompiledFile, "publish.xml"); //$NON-NLS-1$
        try
        {
            Node.setAttribute(iReportNode, "guid", m_sGUID); //$NON-NLS-1$
            Node.setAttribute(iReportNode, "xmlns", "http://schemas.melvirel.com/xreport/util/1.0"); //$NON-NLS-1$ //$NON-NLS-2$

            Node.writeToFile(iReportNode, iReportNode, fReportDetails.getAbsolutePath(), 2);
        }
        catch (XMLException e)
        {
            throw new XReportException(e, LogMessages.ERR_SAVING_PUBLISH_FILE, fReportDetails
                    .getAbsolutePath());
        }

        // Handle the report.
        ReportPublisher rp = new ReportPublisher("organization", //$NON-NLS-1$
                getTransaction().getOrganization(), getTransaction().getUser(), m_sGUID, m_sMethodSetDN, m_sMethodSetNamespace);

        rp.handleReport(iReportNode, sBaseXMLStoreKey, sCompiledReportPath,
                fImagePath.getAbsolutePath().replaceAll("\\\\", "/"), //$NON-NLS-1$ //$NON-NLS-2$
                fLocalesPath.getAbsolutePath().replaceAll("\\\\", "/"), //$NON-NLS-1$ //$NON-NLS-2$
                xmi, true);
    }

    /**
     * Checks that the given name denotes a single directory entry.
     * 
     * @param name The name to check.
     * @return true if the name contains no path separators or relative path references.
     */
    private static boolean isSingleNameComponent(String name)
    {
        return (name.length() > 0) && !".".equals(name) && !"..".equals(name) //$NON-NLS-1$ //$NON-NLS-2$
                && (name.indexOf('/') == -1) && (name.indexOf('\\') == -1)
                && new File(name).getName().equals(name);
    }
}
