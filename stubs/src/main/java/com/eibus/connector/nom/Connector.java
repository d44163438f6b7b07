// Stand-in for the host platform's NOM connector: the bus that builds SOAP requests and answers them in this JVM.
package com.eibus.connector.nom;

import com.eibus.directory.soap.DirectoryException;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.directory.soap.LDAPUtil;
import com.eibus.exception.ExceptionGroup;
import com.eibus.exception.TimeoutException;
import com.eibus.soap.Processor;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xmlstore.XMLStore;
import com.melvirel.coe.util.general.Util;
import com.novell.ldap.LDAPEntry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * A named connection to the bus. Requests are answered in this JVM, routed by namespace: the
 * directory, the XML store, mail, the monitor, or a method found in the directory (XReport methods
 * go to the SOAP processor, sample data methods answer from their stored rows).
 */
public class Connector
{
    private static final String LDAP_NS = "http://schemas.melvirel.com/1.0/ldap";
    private static final String XMLSTORE_NS = "http://schemas.melvirel.com/1.0/xmlstore";
    private static final String EMAIL_NS = "http://schemas.melvirel.com/1.0/email";
    private static final String MONITOR_NS = "http://schemas.melvirel.com/1.0/monitor";
    private static final String HEADER_NS = "http://schemas.melvirel.com/General/1.0/";
    private static final String VERSION = "1.0";

    private static final Map<String, Connector> s_mConnectors = new HashMap<String, Connector>();
    private static final Document s_dDocument = new Document();

    private final Middleware m_mMiddleware = new Middleware();
    private boolean m_bOpen;

    /**
     * Returns the connector of that name, created on first use.
     *
     * @param sName The connector name.
     * @return The connector.
     */
    public static synchronized Connector getInstance(String sName)
    {
        return s_mConnectors.computeIfAbsent(sName, k -> new Connector());
    }

    /**
     * @return true once open was called.
     */
    public boolean isOpen()
    {
        return m_bOpen;
    }

    /**
     * Opens the connector.
     */
    public void open()
    {
        m_bOpen = true;
    }

    /**
     * @return The middleware of this connector.
     */
    public Middleware getMiddleware()
    {
        return m_mMiddleware;
    }

    /**
     * Creates a request envelope sent as the bus user (setting bus.user).
     *
     * @param sOrganization The organization; the sender stays the bus user.
     * @param sNamespace The method namespace.
     * @param sMethod The method name.
     * @return The method element in the new envelope's body.
     * @throws DirectoryException Declared for the callers; not raised here.
     */
    public int createSOAPMethod(String sOrganization, String sNamespace, String sMethod)
            throws DirectoryException
    {
        return createSOAPMethod(EIBProperties.getProperty("bus.user"), sOrganization, sNamespace, sMethod);
    }

    /**
     * Creates a request envelope sent as the given user.
     *
     * @param sUser The sender's user DN.
     * @param sOrganization The organization; the sender stays the given user.
     * @param sNamespace The method namespace.
     * @param sMethod The method name.
     * @return The method element in the new envelope's body.
     */
    public int createSOAPMethod(String sUser, String sOrganization, String sNamespace, String sMethod)
    {
        int iEnvelope = parse("<SOAP:Envelope xmlns:SOAP=\"" + Processor.SOAP_NS + "\"><SOAP:Header>"
                + "<header xmlns=\"" + HEADER_NS + "\"><sender/></header></SOAP:Header><SOAP:Body>"
                + "<" + sMethod + " xmlns=\"" + sNamespace + "\"/></SOAP:Body></SOAP:Envelope>");
        Node.createTextElement("user", sUser, Find.firstMatch(iEnvelope, "?<sender>"));
        return Node.getFirstElement(SOAPMessage.getRootBodyNode(iEnvelope));
    }

    /**
     * Sends the request envelope and returns the response envelope. A failure of the handler is
     * answered with a SOAP Fault.
     *
     * @param iEnvelope The request envelope.
     * @return The response envelope; the caller deletes it.
     * @throws TimeoutException Not raised: requests are answered in this JVM.
     * @throws ExceptionGroup Not raised: requests are answered in this JVM.
     */
    public int sendAndWait(int iEnvelope) throws TimeoutException, ExceptionGroup
    {
        int iMethod = Node.getFirstElement(SOAPMessage.getRootBodyNode(iEnvelope));
        String sNamespace = Node.getNamespaceURI(iMethod);
        String sName = Node.getLocalName(iMethod);

        int iResponseEnvelope = parse("<SOAP:Envelope xmlns:SOAP=\"" + Processor.SOAP_NS
                + "\"><SOAP:Body><" + sName + "Response xmlns=\"" + sNamespace
                + "\"/></SOAP:Body></SOAP:Envelope>");
        int iResponse = Node.getFirstElement(SOAPMessage.getRootBodyNode(iResponseEnvelope));
        try
        {
            if (LDAP_NS.equals(sNamespace))
            {
                new LDAPDirectory().process(iMethod, iResponse);
            }
            else if (XMLSTORE_NS.equals(sNamespace))
            {
                new XMLStore().process(iMethod, iResponse);
            }
            else if (EMAIL_NS.equals(sNamespace) && "SendMail".equals(sName))
            {
                writeMail(iMethod);
            }
            else if (MONITOR_NS.equals(sNamespace) && "GetVersion".equals(sName))
            {
                Node.createTextElement("version", VERSION, iResponse);
            }
            else
            {
                int iProcessorResponse = processDirectoryMethod(iEnvelope, iMethod, iResponse);
                if (iProcessorResponse != 0)
                {
                    Node.delete(iResponseEnvelope);
                    return iProcessorResponse;
                }
            }
        }
        catch (Exception e)
        {
            SOAPMessage.setFault(iResponseEnvelope, String.valueOf(e), Util.getStackTrace(e));
        }
        return iResponseEnvelope;
    }

    /**
     * Handles a method found in the directory: an XReport method goes to the SOAP processor, a
     * sample data method is answered from its stored rows.
     *
     * @return The processor's response envelope, or 0 when iResponse was filled.
     */
    private static int processDirectoryMethod(int iEnvelope, int iMethod, int iResponse) throws Exception
    {
        String sNamespace = Node.getNamespaceURI(iMethod);
        String sName = Node.getLocalName(iMethod);
        LDAPEntry leMethod = new LDAPDirectory().findMethod(sNamespace, sName);
        if (leMethod == null)
        {
            throw new IllegalArgumentException("Method " + sName + " of namespace " + sNamespace
                    + " is not in the directory");
        }

        int iImplementation = LDAPUtil.getXMLNode(leMethod, "busmethodimplementation", s_dDocument);
        try
        {
            String sType = Node.getAttribute(iImplementation, "type");
            if ("XReport".equals(sType) || "XReportUtil".equals(sType))
            {
                return Processor.getInstance().process(iEnvelope);
            }
            if (!"SampleData".equals(sType))
            {
                throw new IllegalArgumentException("No handler for methods of type " + sType);
            }
            for (int iTuple : Find.match(iImplementation, "?<tuple>"))
            {
                if (matches(iTuple, iMethod))
                {
                    copyInto(iTuple, iResponse);
                }
            }
            return 0;
        }
        finally
        {
            Node.delete(iImplementation);
        }
    }

    /**
     * Tells whether each non-empty parameter of the request equals a field of the row.
     */
    private static boolean matches(int iTuple, int iMethod)
    {
        for (int iParameter = Node.getFirstElement(iMethod); iParameter != 0;
                iParameter = Node.getNextElement(iParameter))
        {
            String sValue = Node.getDataWithDefault(iParameter, "");
            if (sValue.length() > 0 && !hasField(iTuple, Node.getLocalName(iParameter), sValue))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether an element below the node has that local name and value.
     */
    private static boolean hasField(int iNode, String sName, String sValue)
    {
        for (int iChild = Node.getFirstElement(iNode); iChild != 0; iChild = Node.getNextElement(iChild))
        {
            if ((sName.equals(Node.getLocalName(iChild)) && sValue.equals(Node.getDataWithDefault(iChild, "")))
                    || hasField(iChild, sName, sValue))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies a stored row element by element, with their attributes (such as a tuple's id and an
     * href to it), into the parent's namespace, as the method's response schema qualifies them.
     */
    private static void copyInto(int iSource, int iParent)
    {
        int iFirstChild = Node.getFirstElement(iSource);
        int iCopy = Node.createElementWithParentNS(Node.getLocalName(iSource),
                iFirstChild == 0 ? Node.getData(iSource) : null, iParent);
        org.w3c.dom.NamedNodeMap nnmAttributes = Node.dom(iSource).getAttributes();
        for (int i = 0; i < nnmAttributes.getLength(); i++)
        {
            Node.setAttribute(iCopy, nnmAttributes.item(i).getNodeName(), nnmAttributes.item(i).getNodeValue());
        }
        for (int iChild = iFirstChild; iChild != 0; iChild = Node.getNextElement(iChild))
        {
            copyInto(iChild, iCopy);
        }
    }

    /**
     * Writes the SendMail request as the next numbered file in the install folder's mail folder.
     */
    private static void writeMail(int iMethod) throws IOException
    {
        File fFolder = new File(EIBProperties.getInstallDir(), "mail");
        fFolder.mkdirs();
        int iNumber = 1;
        while (new File(fFolder, iNumber + ".xml").exists())
        {
            iNumber++;
        }
        Files.write(new File(fFolder, iNumber + ".xml").toPath(),
                Node.writeToString(iMethod, true).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses XML text into the connector's document.
     */
    private static int parse(String sXML)
    {
        try
        {
            return s_dDocument.parseString(sXML);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot parse " + sXML, e);
        }
    }
}
