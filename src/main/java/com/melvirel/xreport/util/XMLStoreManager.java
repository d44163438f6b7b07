package com.melvirel.xreport.util;

import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.util.StringTokenizer;

/**
 * This class can be used to send request to Melvirel XMLstore.
 */

public class XMLStoreManager
{
    public static final String ORGANIZATION = "organization";
    public static final String ISV = "isv";

    /**
     * Changes the DN in the sender node.
     *
     * @param   request         The request node.
     * @param   organization    The organization name.
     *
     * @return  The request node.
     */
    public static int changeUserDN(int request, String organization)
    {
        // This keeps the first two parts of the sender's user DN and replaces the rest with the
        // organization. For example, "cn=u1,cn=organizational users,o=system,cn=melvirel" with
        // "o=org1,cn=melvirel" becomes "cn=u1,cn=organizational users,o=org1,cn=melvirel".
        int     iSender = XPathHelper.selectSingleNode(request, "//SOAP:Header/header/sender");
        String  defaultUser = XPathHelper.getStringValue(iSender, "./user/text()");
        // The DN is split on every comma without handling escapes. A user DN with fewer than two
        // parts makes nextToken throw NoSuchElementException.
        StringTokenizer stUser = new StringTokenizer(defaultUser, ",");
        String  userDN = (new StringBuffer(stUser.nextToken())).append(",")
                                                               .append(stUser.nextToken()).append(",")
                                                               .append(organization).toString();
        Node.setDataElement(iSender, "user", userDN);
        // The request is modified in place. The same node is returned for convenience.
        return request;
    }

    /**
     * Delete the given key if it exists.
     *
     * @param   key             The key.
     * @param   version         The version.
     * @param   organization    The organization for this method.
     *
     * @throws XReportException In case of exceptions.
     */
    public static void deleteObjectIfExists(String key, String version, String organization)
                                     throws XReportException
    {
        int  xmlObject = 0;
        int  responseNode = 0;
        int  soapMethod = 0;

        try
        {
            // The object is read first. A missing lastModified attribute on its tuple is taken to
            // mean the object does not exist, and then nothing is sent.
            xmlObject = getObject(key, version, organization);

            String  lastModified = Node.getAttribute(Find.firstMatch(xmlObject, "?<tuple>"), "lastModified", null);

            if (lastModified != null)
            {
                soapMethod = ConnectionManager.createSoapMethod(organization, XReportProperties.XML_NS, "UpdateXMLObject");
                changeUserDN(Node.getRoot(soapMethod), organization);

                // The tuple carries only key, version and lastModified and has no <new> child.
                // lastModified is the value read just before.
                int  tupleNode = Node.createElement("tuple", soapMethod);
                Node.setAttribute(tupleNode, "key", key);
                Node.setAttribute(tupleNode, "version", version);
                Node.setAttribute(tupleNode, "lastModified", lastModified);

                responseNode = ConnectionManager.sendAndWait(soapMethod);
            }
        }
        finally
        {
            // The three nodes do not depend on each other. Each is freed if it was set, whether or
            // not an exception occurred.
            if (soapMethod != 0)
            {
                Node.delete(Node.getRoot(soapMethod));
                soapMethod = 0;
            }

            if (xmlObject != 0)
            {
                Node.delete(Node.getRoot(xmlObject));
                xmlObject = 0;
            }

            if (responseNode != 0)
            {
                Node.delete(Node.getRoot(responseNode));
                responseNode = 0;
            }
        }
    }

    /**
     * Gets the collection(s)/folder(s) identified by the given folder.
     *
     * @param  folder            The folder location to read.
     * @param  organization      The organization for this method.
     * @param  version           The version of the objects to read.
     * @param  detail            Indicates that detailed information must be returned.
     * @param  recursive         Indicates that objects must be returned recursively.
     *
     * @return                  The folder node.
     *
     * @throws  XReportException In case of exceptions.
     */
    public static int getCollection(String folder, String organization, String version, boolean detail,
                                    boolean recursive)
                             throws XReportException
    {
        int  iReturn = 0;
        // The method is created before the try, so a failure there leaves nothing to free.
        int  iSOAPMethod = ConnectionManager.createSoapMethod(organization, XReportProperties.XML_NS, "GetCollection");
        int  iResponse = 0;

        try
        {
            int  iFolder = Node.createElementWithParentNS("folder", folder, iSOAPMethod);
            Node.setAttribute(iFolder, "version", version);

            if (detail)
            {
                Node.setAttribute(iFolder, "detail", "true");
            }

            if (recursive)
            {
                Node.setAttribute(iFolder, "recursive", "true");
            }

            changeUserDN(Node.getRoot(iSOAPMethod), organization);

            iResponse = ConnectionManager.sendAndWait(Node.getRoot(iSOAPMethod));

            XPathMetaInfo  xmi = new XPathMetaInfo();
            xmi.addNamespaceBinding("ns", XReportProperties.XML_NS);
            iReturn = XPathHelper.selectSingleNode(iResponse, "//ns:GetCollectionResponse", xmi);

            // The response element is unlinked so it survives the deletion of iResponse. The
            // caller owns it, and it is 0 when not found.
            if (iReturn > 0)
            {
                Node.unlink(iReturn);
            }

        }
        finally
        {
            if (iResponse != 0)
            {
                // sendAndWait already detached the response from its envelope, so it is deleted
                // directly rather than through getRoot.
                Node.delete(iResponse);
                iResponse = 0;
            }

            if (iSOAPMethod != 0)
            {
                Node.delete(Node.getRoot(iSOAPMethod));
                iSOAPMethod = 0;
            }
        }

        return iReturn;
    }

    /**
     * Gets the object(s) identified by the given key.
     *
     * @param  key               The key of the objet to read.
     * @param  organization      The organization for this method.
     *
     * @return                  The object node.
     *
     * @throws  XReportException In case of exceptions.
     */
    public static int getObject(String key, String organization)
                         throws XReportException
    {
        int  iReturn = 0;

        // Both key and organization are required here. A null value is reported with the name of
        // the missing parameter.
        if (key == null)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "key");
        }
        if (organization == null)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "organization");
        }

        int  iRequest = 0;

        try
        {
            int  soapMethod = ConnectionManager.createSoapMethod(organization, XReportProperties.XML_NS, "GetXMLObject");
            // The root is captured right after creation so the finally block frees it even if a
            // later step throws.
            iRequest =  Node.getRoot(soapMethod);
            changeUserDN(Node.getRoot(soapMethod), organization);
            Node.createElementWithParentNS("key", key, soapMethod);

            // The caller owns the returned node and must delete it.
            iReturn = ConnectionManager.sendAndWait(soapMethod);
        }
        finally
        {
            if (iRequest != 0)
            {
                Node.delete(iRequest);
                iRequest = 0;
            }
        }

        return iReturn;
    }

    /**
     * Gets the object(s) identified by the given key and version.
     *
     * @param  key               The key of the objet to read.
     * @param  version           The version of the objet to read.
     * @param  organization      The organization for this method.
     *
     * @return                  The object node.
     *
     * @throws  XReportException In case of exceptions.
     */
    public static int getObject(String key, String version, String organization)
                         throws XReportException
    {
        int iReturn = 0;

        if (key == null)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "key");
        }
        if (version == null)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "version");
        }

        // organization is not checked here. When it is null, the sender DN is left unchanged.
        int  soapMethod = ConnectionManager.createSoapMethod(organization, XReportProperties.XML_NS, "GetXMLObject");

        try
        {
            if (organization != null)
            {
                changeUserDN(Node.getRoot(soapMethod), organization);
            }

            int  keyNode = Node.createElementWithParentNS("key", key, soapMethod);
            Node.setAttribute(keyNode, "version", version);

            iReturn = ConnectionManager.sendAndWait(soapMethod);
        }
        finally
        {
            if (soapMethod != 0)
            {
                Node.delete(Node.getRoot(soapMethod));
                soapMethod = 0;
            }
        }

        return iReturn;
    }

    /**
     * Moves the folder to another location on melvirel
     *
     * @param       source              The source location.
     * @param       destination         The destination location.
     * @param       organization        The organization.
     * @param       lastModified        The date when the folder was last modified.
     * @param       isFolder            The value that determines if the source is a folder.
     *
     * @return                      Response from Melvirel as an XMLNode.
     *
     * @throws      XReportException    In case of exceptions.
     */
    public static int moveFolder(String source, String destination, String organization, String lastModified,
                                 boolean isFolder)
                          throws XReportException
    {
        int  iReturn = 0;
        int  iRequest = 0;
        int  iResponse = 0;

        try
        {
            int  soapMethod = ConnectionManager.createSoapMethod(organization, XReportProperties.XML_NS, "MoveXMLObject");
            iRequest = Node.getRoot(soapMethod);

            // The source node is kept so the isFolder and lastModified attributes can be set on it
            // after the user DN change.
            int  srcNode = Node.createElementWithParentNS("source", source, soapMethod);
            Node.createElementWithParentNS("destination", destination, soapMethod);
            changeUserDN(Node.getRoot(soapMethod), organization);

            if (isFolder)
            {
                Node.setAttribute(srcNode, "isFolder", "true");
            }

            Node.setAttribute(srcNode, "lastModified", lastModified);

            iResponse = ConnectionManager.sendAndWait(iRequest);

            XPathMetaInfo  xmi = new XPathMetaInfo();
            xmi.addNamespaceBinding("ns", XReportProperties.XML_NS);
            iReturn = XPathHelper.selectSingleNode(iResponse, "//ns:MoveXMLObjectResponse", xmi);

            // The response element is unlinked so it survives the deletion of iResponse. The
            // caller owns it, and it is 0 when not found.
            if (iReturn > 0)
            {
                Node.unlink(iReturn);
            }
        }
        finally
        {
            if (iResponse != 0)
            {
                Node.delete(iResponse);
                iResponse = 0;
            }

            if (iRequest != 0)
            {
                Node.delete(iRequest);
                iRequest = 0;
            }
        }

        return iReturn;
    }

    /**
     * Updates an XMLObject in melvirel.
     *
     * @param   xmlContent      The xml content of the object.
     * @param   key             The key for the object.
     * @param   version         The version of the object.
     * @param   organization    The organization for this method.
     *
     * @throws XReportException In case of exceptions.
     */
    public static void updateObject(int xmlContent, String key, String version, String organization)
                             throws XReportException
    {
        // key and version are required. organization is optional and only affects the sender DN.
        if (key == null)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "key");
        }
        if (version == null)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "version");
        }

        int  iRequest = 0;
        int  iResponse = 0;
        int  iXMLObject = 0;

        try
        {
            int soapMethod = ConnectionManager.createSoapMethod(organization, XReportProperties.XML_NS, "UpdateXMLObject");
            iRequest = Node.getRoot(soapMethod);

            if (organization != null)
            {
                changeUserDN(iRequest, organization);
            }

            int  tupleNode = Node.createElementWithParentNS("tuple", null, soapMethod);
            int  newNode = Node.createElementWithParentNS("new", null, tupleNode);

            // xmlContent becomes part of the request and is deleted with it in the finally block,
            // so the caller gives up that node.
            Node.appendToChildren(xmlContent, newNode);

            Node.setAttribute(tupleNode, "key", key);
            Node.setAttribute(tupleNode, "version", version);

            // The stored object is read through a separate request to get its current
            // lastModified. When that value is absent, the tuple is sent without it.
            iXMLObject = getObject(key, version, organization);

            XPathMetaInfo  xmi = new XPathMetaInfo();

            xmi.addNamespaceBinding("ns", XReportProperties.XML_NS);

            String  lastModified = XPathHelper.getStringValue(iXMLObject, "//ns:tuple/@lastModified", xmi, null);

            if (lastModified != null)
            {
                Node.setAttribute(tupleNode, "lastModified", lastModified);
            }

            iResponse = ConnectionManager.sendAndWait(soapMethod);
        }
        finally
        {
            // All three nodes are freed whether the update succeeded or not.
            if (iRequest != 0)
            {
                Node.delete(iRequest);
                iRequest = 0;
            }

            if (iResponse != 0)
            {
                Node.delete(iResponse);
                iResponse = 0;
            }

            if (iXMLObject != 0)
            {
                Node.delete(iXMLObject);
                iXMLObject = 0;
            }
        }
    }
}
