package com.melvirel.xreport.connection;

import com.melvirel.coe.util.xml.dom.NamespaceConstants;
import com.melvirel.coe.util.xml.dom.XMLHelper;
import com.melvirel.coe.util.xml.dom.XPathHelper;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper for building SOAP messages.
 */
public class SOAPMessage
{
    /**
     * This method creates a soap:envelope containing a method.
     * Adds namespace to supplied method.
     *
     * @param sNamespace Namespace of the SOAP method tree element.
     * @param sMethod Name of the SOAP method tree element.
     * @return SOAP method tree element inside the new envelope, or null if it cannot be selected.
     */
    public static Element createSoapMethod (String sNamespace, String sMethod)
    {
        Element eReturn = null;
        
        // Both arguments are inserted without escaping. The method is placed in the Body with
        // sNamespace as its default namespace. For example, ("urn:x", "GetData") gives
        // <SOAP:Body><GetData xmlns="urn:x"></GetData></SOAP:Body>.
        String soapString = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><" +
                            sMethod +
                            " xmlns=\"" +
                            sNamespace +
                            "\">" +
                            "</" +
                            sMethod +
                            ">" +
                            "</SOAP:Body>" +
                            "</SOAP:Envelope>";

        // A prefix is registered for the default namespace, so the XPath below can address the
        // method element.
        String sPrefix = NamespaceConstants.registerPrefix("ns", sNamespace);
        // The XML must be parsed namespace-aware, otherwise the prefixed XPath would not match.
        Document dDoc = XMLHelper.createDocumentFromXML ( soapString, true );

        try
        {
            // The method element is returned, not the envelope; the envelope is its owner
            // document's root. The result is null if the XPath fails.
            eReturn = (Element) XPathHelper.prSelectSingleNode (dDoc.getDocumentElement(), ".//"+sPrefix+":"+sMethod);
        }
        catch (TransformerException e)
        {
            // Ignore transformer exception
        }

        return eReturn;
    }

}
