package com.melvirel.xreport.soap;

import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.xreport.connector.XReportTransaction;
import com.melvirel.xreport.connector.XReportTransactionObject;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.publish.ReportWrapper;
import com.melvirel.xreport.util.GUIDBasedUtils;
import com.melvirel.xreport.util.XMLStoreManager;
import com.melvirel.xreport.util.XReportProperties;
import com.eibus.soap.BodyBlock;
import com.eibus.util.system.Native;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.XMLException;
import com.eibus.xml.xpath.NodeSet;
import com.eibus.xml.xpath.ResultNode;
import com.eibus.xml.xpath.XPath;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Pattern;

/**
 * <p>
 * This class handles the <code>importXreport</code> transaction in xreport connector.
 * </p>
 */
public class ImportXReport extends XReportTransactionObject
{
    /**
     * Creates a new XReportTransactionObject.
     * 
     * @param xtTransaction The parent XReportTransaction.
     * @param bbRequest The SOAP request block.
     * @param bbResponse The SOAP response block.
     */
    public ImportXReport(XReportTransaction xtTransaction, BodyBlock bbRequest, BodyBlock bbResponse)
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
    }

    /**
     * @see com.melvirel.xreport.connector.XReportTransactionObject#prepare()
     */
    @Override
    public void prepare() throws XReportException
    {
        int iRequestNode = getRequest().getXMLNode();
        String sNamespaceURI = Node.getNamespaceURI(iRequestNode);
        XPathMetaInfo xmi = new XPathMetaInfo();
        xmi.addNamespaceBinding("ns", sNamespaceURI);  //$NON-NLS-1$

        String sKey = XPathHelper.getStringValue(iRequestNode, "./ns:key/text()", xmi, "");  //$NON-NLS-1$//$NON-NLS-2$
        String sGUID = XPathHelper.getStringValue(iRequestNode, "./ns:guid/text()", xmi, "");  //$NON-NLS-1$ //$NON-NLS-2$

        if (sKey.length() == 0 && sGUID.length() == 0)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "key/guid");
        }

        if (sKey.length() > 0)
        {
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("Reading the jrxml from xml store. Key: " + sKey);
            }

            // Read the JaspereReport element from the XMLStore.
            int xmlStoreResponse = XMLStoreManager.getObject(sKey, getTransaction().getOrganization());
            int jrxml = Find.firstMatch(xmlStoreResponse, "?<jasperReport>"); //$NON-NLS-1$
            
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("Reading the images if any.");
            }
            
            importImages(jrxml);
            
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("Reading the locales if any.");
            }
            
            importLocales(jrxml);

            Node.appendToChildren(jrxml, getResponse().getXMLNode());
        }
        else
        {
            getAllReportData(sGUID);
        }
    }

    /**
     * Gets the report related data required for generating the reports.
     * 
     * @param sGUID GUID of the report.
     * @throws XReportException in case of errors.
     */
    private void getAllReportData(String sGUID) throws XReportException
    {
        if (!isSingleNameComponent(sGUID))
        {
            throw new XReportException(LogMessages.ERR_COULD_NOT_FIND_PUBLISH_FILE, sGUID);
        }

        File fPublishFile = new File(GUIDBasedUtils.getAbsoluteRuntimeFile(sGUID), "publish.xml"); //$NON-NLS-1$

        if (!fPublishFile.exists())
        {
            throw new XReportException(LogMessages.ERR_COULD_NOT_FIND_PUBLISH_FILE,
                    fPublishFile.getAbsolutePath());
        }

        int iResponse = getResponse().getXMLNode();
        Document dDoc = Node.getDocument(iResponse);

        try
        {
            Node.appendToChildren(dDoc.load(fPublishFile.getAbsolutePath()), iResponse);
        }
        catch (XMLException e)
        {
            throw new XReportException(LogMessages.ERR_REAADING_PUBLISH_FILE,
                    fPublishFile.getAbsolutePath());
        }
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

    /**
     * Gets the contents of the file. The content will be encoded as a base 64 string, so that the
     * publishing of an XReport will not fail due to binary characters using a CERT communication.
     * 
     * @param sFilePath Path of the file to read.
     * @return The base 64 encoded content of the file.
     */
    private String getFileContent(String sFilePath)
    {
        int byteCount = 0;
        byte[] byteArray = null;
        StringBuffer streamData = new StringBuffer();
        try
        {
            FileInputStream fIn = new FileInputStream(sFilePath);
            int i = 0;

            byteArray = new byte[1023]; // A multiple of 3, so the encoded chunks join without padding
            byteCount = 0;

            streamData = new StringBuffer();

            while ((i = fIn.read()) != -1)
            {
                byteArray[byteCount] = (byte) i;
                byteCount++;
                if (byteCount == 1023)
                {
                    streamData.append(Native.encodeBinBase64(byteArray, byteArray.length));
                    byteCount = 0;
                }
            }
            fIn.close();
        }
        catch (Exception e)
        {
            getLogger().error(e, LogMessages.ERR_READING_IMAGE, new Object[] {sFilePath});
        }

        if (byteCount != 0)
        {
            byte[] tempByteArray = new byte[byteCount];
            System.arraycopy(byteArray, 0, tempByteArray, 0, byteCount);
            streamData.append(Native.encodeBinBase64(tempByteArray, tempByteArray.length));
        }
        
        return streamData.toString();
    }

    /**
     * Adds the contents of the locally referenced images of the report to the response.
     * 
     * @param jrxml The jasperReport node.
     */
    private void importImages(int jrxml)
    {
        // XPath to the image expressions.
        String imageExp =  ".//image/imageExpression"; //$NON-NLS-1$

        XPath xpath = XPath.getXPathInstance(imageExp);
        NodeSet imagePathNodes = xpath.selectNodeSet(jrxml);

        if (imagePathNodes.size() == 0)
        {
            return;
        }

        int imagesNode = Node.createElement("images", getResponse().getXMLNode());  //$NON-NLS-1$

        while (imagePathNodes.hasNext())
        {
            int imagePathNode = ResultNode.getElementNode(imagePathNodes.next());
            // Gets the image path.
            String filePath = Node.getData(imagePathNode);
            // We will check whether the images was created using a local file or url.
            if ((filePath.indexOf("http://") == -1) && (filePath.indexOf("ftp://") == -1)  //$NON-NLS-1$//$NON-NLS-2$
                            && (filePath.indexOf("https://") == -1))  //$NON-NLS-1$
            {
                // Extract the image path.
                filePath = filePath.substring(1, filePath.length() - 1);
                // Get the image name.
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());  //$NON-NLS-1$
                // Fill the image node with the image content.
                String fileContent = getFileContent(filePath);
                int imageNode = Node.createElement("image", imagesNode);              //$NON-NLS-1$
                Node.setAttribute(imageNode, "name", fileName);  //$NON-NLS-1$
                Node.setDataElement(imageNode, null, fileContent);
                Node.appendToChildren(imageNode, imagesNode);
            }
        }
    }

    /**
     * Adds the contents of the locale files of the report's resource bundle to the response.
     * 
     * @param jrxml The jasperReport node.
     */
    private void importLocales(int jrxml)
    {
        String resourceBundle = Node.getAttribute(jrxml, "resourceBundle", "");  //$NON-NLS-1$//$NON-NLS-2$
        
        if (resourceBundle.length() == 0)
        {
            return;
        }
        
        String localesPath = XReportProperties.getLocalePath();

        File dir = new File(localesPath);
        
        String[] files = dir.list();
        int localesNode = 0;    
        
        // A missing locale folder lists nothing, so there are no locales to add.
        if (files == null)
        {
            return;
        }
        
        if (files.length > 0)
        {
            localesNode = Node.createElement("locales", getResponse().getXMLNode()); //$NON-NLS-1$
        }

        // Only the bundle's own files count, such as Orders.properties and Orders_nl.properties.
        Pattern pLocaleFile = ReportWrapper.getLocaleFilePattern(resourceBundle);
        for (int i = 0; i < files.length; i++)
        {
            if (pLocaleFile.matcher(files[i]).find())
            {
                String fileContent = getFileContent(localesPath + "/" + files[i]); //$NON-NLS-1$
                int localeNode = Node.createElement("locale", localesNode);   //$NON-NLS-1$
                Node.setAttribute(localeNode, "name", files[i]); //$NON-NLS-1$
                Node.setDataElement(localeNode, null, fileContent);
                Node.appendToChildren(localeNode, localesNode);
            }
        }
    }
}
