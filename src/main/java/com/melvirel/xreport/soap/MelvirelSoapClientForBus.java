/*
 * Sends a SOAP request, given as a DOM element, over the bus connector and returns the response as
 * a DOM element. initializeForBus must run first: it stores the default organization and user DNs
 * and opens the connector that sendAndWait uses. sendAndWait serializes the request envelope,
 * parses it into the static NOM document shared by every instance, rebuilds the method through the
 * connector, and sends it. It then copies the reply back into a new DOM document and frees both
 * NOM trees.
 */
package com.melvirel.xreport.soap;

import com.melvirel.coe.util.cgc.config.IAuthenticationConfiguration;
import com.melvirel.coe.util.cgc.config.ICGCConfiguration;
import com.melvirel.coe.util.xml.dom.XMLHelper;
import com.melvirel.xreport.connection.IMelvirelSoapClient;
import com.melvirel.xreport.exception.MelvirelException;
import com.eibus.connector.nom.Connector;
import com.eibus.connector.nom.SOAPMessage;
import com.eibus.xml.dom.DocumentWriter;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import org.w3c.dom.Element;

/**
 * A class which implements the IMelvirelSoapClient interface so that SOAP methods can be sent to the backend. The MelvirelSoapClients
 * are not thread safe.
 */
public class MelvirelSoapClientForBus implements IMelvirelSoapClient
{
	/**
	 * The NOM document.
	 */
	private static final Document	doc					= new Document();

    /**
     * Used by sendAndWait only when the caller passes a null organization; set only by
     * initializeForBus.
     */
    private String defaultOrgDn;
    /**
     * Every method created by sendAndWait is issued for this user DN.
     */
    private String defaultUserDn;
    
	/**
	 * The connector to use.
	 */
	private Connector				connector			= null;

	/**
	 * @see com.melvirel.xreport.connection.IMelvirelSoapClient#initializeForBus(java.lang.String, java.lang.String)
	 */
	@Override
	public void initializeForBus(String organizationDn, String userDn) throws UnsupportedOperationException,
			MelvirelException
	{
	    this.defaultOrgDn = organizationDn; 
	    this.defaultUserDn = userDn;
	    
		try
		{
			connector = Connector.getInstance("XReportsConnector");
			// The connector is opened only when it is not already open; any failure, including the
			// lookup, becomes a MelvirelException.
			if (!connector.isOpen())
			{
				connector.open();
			}
		}
		catch (Exception e)
		{
			throw new MelvirelException("Unable to obtain NOM connector.", e);
		}
	}

	/**
	 * This method is not implemented.
	 *
	 * @see com.melvirel.xreport.connection.IMelvirelSoapClient#initializeForWebGateway(com.melvirel.coe.util.cgc.config.IAuthenticationConfiguration,
	 *      com.melvirel.coe.util.cgc.config.ICGCConfiguration)
	 */
	@Override
	public void initializeForWebGateway(IAuthenticationConfiguration authConfig, ICGCConfiguration connConfig)
			throws UnsupportedOperationException, MelvirelException
	{
		throw new UnsupportedOperationException("Web gateway mode is not supported.");
	}

	/**
	 * Sends the passed SOAP method request to the backend.
	 *
	 * @param soapMethod  
     * @param organization  
	 * 
	 * @see com.melvirel.xreport.connection.IMelvirelSoapClient#sendAndWait(org.w3c.dom.Element, java.lang.String)
	 */
	@Override
	public Element sendAndWait(Element soapMethod, String organization) throws MelvirelException
	{
	    // The whole owning document is serialized, not just soapMethod, because the method is
	    // found again below through the envelope's Body.
	    Element envDomNode = soapMethod.getOwnerDocument().getDocumentElement();
        String envString = DocumentWriter.convert(envDomNode);

        int requestEnvNomNode = 0;
        int responseEnvNomNode = 0;
        
		try
		{
			requestEnvNomNode = doc.parseString(envString);
		}
		catch (Exception e)
		{
			throw new MelvirelException("Unable to parse SOAP request XML.", e);
		}

		try
		{
            int methodNode = Node.getFirstChild(SOAPMessage.getRootBodyNode(requestEnvNomNode));
            
            String name = methodNode != 0 ? Node.getLocalName(methodNode): null;
            String ns = methodNode != 0 ? Node.getNamespaceURI(methodNode): null;

            // The organization argument wins over the default, so a null organization falls back
            // to the DN given at initialization.
            int newMethodNode = connector.createSOAPMethod(defaultUserDn, organization != null ? organization: defaultOrgDn, ns, name); 
            
            // Moves the original method's child elements, first through last, under the new
            // method, keeping their order.
            Node.appendToChildren(Node.getFirstChildElement(methodNode), Node.getLastChildElement(methodNode), newMethodNode);
            Node.delete(requestEnvNomNode);
            
            // The parsed original was deleted just above, so this repoints the variable at the new
            // envelope, which the finally block then frees.
            requestEnvNomNode = Node.getRoot(newMethodNode);
            
			responseEnvNomNode = connector.sendAndWait(requestEnvNomNode);
			
			// The reply goes through a string into a separate DOM document, so the returned
			// element stays usable after the NOM response is deleted.
			org.w3c.dom.Document responseDoc = XMLHelper.createDocumentFromXML(Node.writeToString(responseEnvNomNode,
            false), false);
			
			if (responseDoc == null)
			{
				throw new MelvirelException("Unable to parse the SOAP response XML.");
			}
			
			return responseDoc.getDocumentElement();
		}
		catch (Exception e)
		{
			throw new MelvirelException("SOAP request failed.", e);
		}
		finally
		{
			// Both NOM trees are freed on success and on failure.
			if (requestEnvNomNode != 0)
			{
				Node.delete(requestEnvNomNode);
				requestEnvNomNode = 0;
			}
			if (responseEnvNomNode != 0)
			{
				Node.delete(responseEnvNomNode);
				responseEnvNomNode = 0;
			}
		}
	}
}
