// Stand-in for the host platform's SOAP processor: hands each SOAP request to the application connector.
package com.eibus.soap;

import com.eibus.connector.nom.SOAPMessage;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.directory.soap.LDAPUtil;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.XMLException;
import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.novell.ldap.LDAPEntry;

/**
 * The SOAP processor of one application connector: finds a request's method in the directory,
 * runs it through a transaction of the connector and returns the response envelope.
 */
public class Processor
{
    /**
     * The SOAP envelope namespace.
     */
    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private static Processor s_pInstance;

    private final ApplicationConnector m_acConnector;
    private final Document m_dDocument = new Document();

    /**
     * Creates the processor for the connector; it becomes the processor of this JVM.
     *
     * @param acConnector The application connector.
     */
    public Processor(ApplicationConnector acConnector)
    {
        m_acConnector = acConnector;
        s_pInstance = this;
    }

    /**
     * @return The processor of this JVM.
     */
    public static Processor getInstance()
    {
        return s_pInstance;
    }

    /**
     * @return The NOM document of the processor.
     */
    public Document getDocument()
    {
        return m_dDocument;
    }

    /**
     * Processes a request envelope: the method's directory entry gives its implementation, the
     * connector's transaction handles it, then commits (process returned true) or aborts.
     *
     * @param iRequestEnvelope The request envelope.
     * @return The response envelope, holding the method response or a SOAP Fault.
     * @throws XMLException When the method name or namespace do not make a well-formed response.
     */
    public synchronized int process(int iRequestEnvelope) throws XMLException
    {
        int iRequest = Node.getFirstElement(SOAPMessage.getRootBodyNode(iRequestEnvelope));
        String sNamespace = Node.getNamespaceURI(iRequest);
        String sName = Node.getLocalName(iRequest);

        int iResponseEnvelope = m_dDocument.parseString("<SOAP:Envelope xmlns:SOAP=\"" + SOAP_NS
                + "\"><SOAP:Body><" + sName + "Response xmlns=\"" + sNamespace
                + "\"/></SOAP:Body></SOAP:Envelope>");
        int iResponse = Node.getFirstElement(SOAPMessage.getRootBodyNode(iResponseEnvelope));

        LDAPEntry leMethod = new LDAPDirectory().findMethod(sNamespace, sName);
        if (leMethod == null)
        {
            SOAPMessage.setFault(iResponseEnvelope, "Method " + sName + " of namespace " + sNamespace
                    + " is not in the directory", null);
            return iResponseEnvelope;
        }

        int iImplementation = LDAPUtil.getXMLNode(leMethod, "busmethodimplementation", m_dDocument);
        try
        {
            MethodDefinition mdDefinition = new MethodDefinition(iImplementation);
            String sUser = XPathHelper.getStringValue(iRequestEnvelope,
                    "./SOAP:Header/header/sender/user/text()", EIBProperties.getProperty("bus.user"));
            SOAPTransaction stTransaction = new SOAPTransaction(new Identity(sUser), iResponseEnvelope);
            ApplicationTransaction atTransaction = m_acConnector.createTransaction(stTransaction);

            if (!atTransaction.canProcess(mdDefinition.getType()))
            {
                SOAPMessage.setFault(iResponseEnvelope, "The connector does not process methods of type "
                        + mdDefinition.getType(), null);
            }
            else if (atTransaction.process(new BodyBlock(iRequest, mdDefinition),
                    new BodyBlock(iResponse, mdDefinition)))
            {
                atTransaction.commit();
            }
            else
            {
                atTransaction.abort();
            }
        }
        finally
        {
            Node.delete(iImplementation);
        }
        return iResponseEnvelope;
    }
}
