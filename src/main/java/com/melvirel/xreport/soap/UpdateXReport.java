package com.melvirel.xreport.soap;

import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.xreport.connector.XReportTransaction;
import com.melvirel.xreport.connector.XReportTransactionObject;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.util.LDAPManager;
import com.melvirel.xreport.util.XMLStoreManager;
import com.melvirel.xreport.util.XReportProperties;
import com.eibus.soap.BodyBlock;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.io.File;
import java.io.IOException;

/**
 * Class to update the "XReport" method by removing its runtime information.
 */
public class UpdateXReport extends XReportTransactionObject
{
    /**
     * @param xtTransaction
     * @param bbRequest
     * @param bbResponse
     */
    public UpdateXReport(XReportTransaction xtTransaction, BodyBlock bbRequest, BodyBlock bbResponse)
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
    public void prepare()
        throws XReportException
    {
        int iRequestNode = getRequest().getXMLNode();

        String sNamespaceURI = Node.getNamespaceURI(iRequestNode);

        XPathMetaInfo xmi = new XPathMetaInfo();
        // The prefix is bound to the request's own namespace, so the dn lookup works whatever
        // namespace the request uses.
        xmi.addNamespaceBinding("ns", sNamespaceURI);

        String sDN = XPathHelper.getStringValue(iRequestNode, "./ns:dn/text()", xmi);
        // An absent or empty dn is rejected before any LDAP or file work starts.
        if ((sDN == null) || (sDN.length() == 0))
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "dn");
        }

        String sOrganization = getTransaction().getOrganization();

        // The request's document is reused to parse the implementation XML, and that node is freed
        // after use.
        Document dDocument = Node.getDocument(iRequestNode);
        deleteXReportRuntime(sDN, sOrganization, dDocument);
    }

    /**
     * Deletes a folder including its subfolders.
     *
     * @param fFolder Folder which needs to be delete.
     */
    private void deleteFolder(File fFolder)
    {
        // A null or non-existent folder is a no-op. Delete failures are not reported.
        if ((fFolder != null) && fFolder.exists())
        {
            File[] filesToBeDeleted = fFolder.listFiles();

            // listFiles() returns null when the path is not a directory.
            if (filesToBeDeleted != null)
            {
                int length = filesToBeDeleted.length;

                for (int i = 0; i < length; i++)
                {
                    // Children are deleted first because File.delete() only removes an empty
                    // directory. The folder itself is removed last.
                    if (filesToBeDeleted[i].isDirectory())
                    {
                        deleteFolder(filesToBeDeleted[i]);
                    }
                    filesToBeDeleted[i].delete();
                }
            }
            fFolder.delete();
        }
    }

    /**
     * Checks whether the given file lies below the given base folder.
     *
     * @param fBase The base folder.
     * @param fFile The file to check.
     * @return true if the file lies below the base folder.
     */
    private static boolean isInsideFolder(File fBase, File fFile)
    {
        try
        {
            // Canonical paths resolve ".." and symbolic links, so a compiledSrc such as
            // "/../other" cannot reach outside the base.
            String sBase = fBase.getCanonicalPath();
            String sFile = fFile.getCanonicalPath();

            // The trailing separator keeps a sibling with the same prefix out: base "/opt/inst"
            // becomes "/opt/inst/", so "/opt/inst2/x" is rejected. The base folder itself also
            // fails the test.
            if (!sBase.endsWith(File.separator))
            {
                sBase += File.separator;
            }
            return sFile.startsWith(sBase);
        }
        catch (IOException e)
        {
            // A path that cannot be resolved counts as outside, so nothing is deleted.
            return false;
        }
    }

    /**
     * Deletes a folder including its subfolders.
     *
     * @param sFolderName Folder which needs to be delete.
     */
    private void deleteFolder(String sFolderName)
    {
        deleteFolder(new File(sFolderName));
    }

    /**
     * Get the LDAP method definition for the given DN and call the deleteXReportRuntime() method that does the
     * actual runtime cleanup.
     *
     * @param sMethodDN The DN of the method to clean up.
     * @param organization The organization of the method.
     * @param document The document to use for XML parsing activities.
     * @throws XReportException In case of any exceptions.
     */
    private void deleteXReportRuntime(String sMethodDN, String organization, Document document)
        throws XReportException
    {
        XPathMetaInfo xmi = new XPathMetaInfo();
        xmi.addNamespaceBinding("ldap", "http://schemas.melvirel.com/1.0/ldap");

        int iEntry = LDAPManager.getObject(sMethodDN, organization);
        // Only the first ldap:tuple of the entry is processed.
        int iTuple = XPathHelper.selectSingleNode(iEntry, "./ldap:tuple", xmi);
        deleteXReportRuntime(iTuple, organization, document, xmi);
    }

    /**
     * Deletes all the files that are part of the method runtime and updates the LDAP method definition.
     *
     * @param iTuple        The current object.
     * @param sOrganization The organization to go through.
     * @param dDocument     The NOM Document.
     * @param xmi           Xpath namespace binding information.
     * @throws XReportException In case of any exceptions.
     */
    private void deleteXReportRuntime(int iTuple, String sOrganization, Document dDocument, XPathMetaInfo xmi)
        throws XReportException
    {
        String name = XPathHelper.getStringValue(iTuple, ".//ldap:cn/ldap:string/text()", xmi, null);
        String implementation = XPathHelper.getStringValue(iTuple,
            ".//ldap:entry/ldap:busmethodimplementation/ldap:string/text()", xmi, null);

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug("Going to delete the runtime information for cn: " + name + "\nImplementation:\n" +
                implementation);
        }

        // Without a busmethodimplementation nothing is deleted and no error is raised.
        if (implementation != null)
        {
            int implementationNode = 0;
            try
            {
                try
                {
                    implementationNode = dDocument.parseString(implementation);
                }
                catch (Exception e)
                {
                    throw new XReportException(e, LogMessages.ERR_NOM_XML_PARSING, implementation);
                }

                // We only support updates for methods of type XReport.
                String type = Node.getAttribute(implementationNode, "type", null);
                // A missing type attribute is treated as an XReport method.
                if ((type == null) || (type.equalsIgnoreCase("XReport")))
                {
                    // Remove the XMLStore object.
                    XMLStoreManager.deleteObjectIfExists(XPathHelper.getStringValue(implementationNode,
                            "//definitionSrc/text()", (String) null),
                        "organization", sOrganization);

                    // Remove the files from the file system.
                    String sInstallDir = EIBProperties.getInstallDir();
                    // compiledSrc is appended as-is to the install dir, with no separator added.
                    // If compiledSrc is empty, the path is the install dir itself, which
                    // isInsideFolder rejects.
                    File fCompiledFolder = new File(sInstallDir +
                        XPathHelper.getStringValue(implementationNode, "//compiledSrc/text()", (String) null));
                    if (isInsideFolder(new File(sInstallDir), fCompiledFolder))
                    {
                        deleteFolder(fCompiledFolder);
                    }
                    else if (getLogger().isDebugEnabled())
                    {
                        getLogger().debug("Not deleting " + fCompiledFolder +
                            " because it is outside the installation directory");
                    }
                    deleteFolder(XReportProperties.getImagePath(name));

                    // Update the LDAP method definition entry.
                    LDAPManager.updateObject(iTuple, sOrganization);
                }
                else if (getLogger().isDebugEnabled())
                {
                    getLogger().debug("Ignoring method " + name + " becasue it is not an XReport method");
                }
            }
            finally
            {
                // The parsed implementation node is freed even when the XMLStore or LDAP call
                // throws. A value of 0 means parsing never produced a node.
                if (implementationNode != 0)
                {
                    Node.delete(implementationNode);
                    implementationNode = 0;
                }
            }
        }
    }
}
