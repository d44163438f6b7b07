// Stand-in for the host platform's NOM SOAP helper: finds the parts of a SOAP envelope.
package com.eibus.connector.nom;

import com.eibus.xml.nom.Node;

/**
 * Finds the envelope and body of a SOAP message, and writes a SOAP Fault.
 */
public class SOAPMessage
{
    /**
     * Returns the envelope that holds the node.
     *
     * @param iNode Any node in the envelope.
     * @return The envelope element.
     */
    public static int getRootEnvelopeNode(int iNode)
    {
        return Node.getRoot(iNode);
    }

    /**
     * Returns the body of the envelope that holds the node.
     *
     * @param iNode The envelope or any node in it.
     * @return The SOAP Body element, or 0 when there is none.
     */
    public static int getRootBodyNode(int iNode)
    {
        int iChild = Node.getFirstChild(getRootEnvelopeNode(iNode));
        while (iChild != 0 && !"Body".equals(Node.getLocalName(iChild)))
        {
            iChild = Node.getNextSibling(iChild);
        }
        return iChild;
    }

    /**
     * Replaces the content of the envelope's body by a SOAP Fault with faultcode Server.
     *
     * @param iEnvelope The envelope, or any node in it.
     * @param sFaultstring The faultstring text.
     * @param sDetail The detail text, or null for none.
     * @return The Fault element.
     */
    public static int setFault(int iEnvelope, String sFaultstring, String sDetail)
    {
        int iBody = getRootBodyNode(iEnvelope);
        String sBodyName = Node.getName(iBody);
        String sPrefix = sBodyName.substring(0, sBodyName.indexOf(':') + 1);

        int iChild = Node.getFirstChild(iBody);
        while (iChild != 0)
        {
            int iNext = Node.getNextSibling(iChild);
            Node.delete(iChild);
            iChild = iNext;
        }

        int iFault = Node.createElement(sPrefix + "Fault", iBody);
        Node.createTextElement("faultcode", sPrefix + "Server", iFault);
        Node.createTextElement("faultstring", sFaultstring, iFault);
        if (sDetail != null)
        {
            Node.createTextElement("detail", sDetail, iFault);
        }
        return iFault;
    }
}
