// Stand-in for the platform's SOAP Fault reader: finds the Fault in a response envelope.
package com.melvirel.coe.util.soap;

import com.eibus.xml.nom.Node;

/**
 * The parts of a SOAP Fault found in an envelope's body.
 */
public class SoapFaultInfo
{
    private final String m_sFaultcode;
    private final String m_sFaultstring;
    private final String m_sFaultactor;
    private final int m_iDetail;

    private SoapFaultInfo(int iFault)
    {
        m_sFaultcode = Node.getDataWithDefault(findChild(iFault, "faultcode"), "");
        m_sFaultstring = Node.getDataWithDefault(findChild(iFault, "faultstring"), "");
        m_sFaultactor = Node.getDataWithDefault(findChild(iFault, "faultactor"), "");
        m_iDetail = findChild(iFault, "detail");
    }

    /**
     * Looks for a SOAP Fault in the envelope's body.
     *
     * @param iEnvelope The SOAP envelope node.
     * @return The fault's parts, or null when the body holds no Fault.
     */
    public static SoapFaultInfo findSoapFault(int iEnvelope)
    {
        int iFault = findChild(findChild(iEnvelope, "Body"), "Fault");

        return iFault == 0 ? null : new SoapFaultInfo(iFault);
    }

    /**
     * @return The faultcode text, or "" when absent.
     */
    public String getFaultcode()
    {
        return m_sFaultcode;
    }

    /**
     * @return The faultstring text, or "" when absent.
     */
    public String getFaultstring()
    {
        return m_sFaultstring;
    }

    /**
     * @return The faultactor text, or "" when absent.
     */
    public String getFaultactor()
    {
        return m_sFaultactor;
    }

    /**
     * @return The detail element, or 0 when absent.
     */
    public int getDetail()
    {
        return m_iDetail;
    }

    private static int findChild(int iParent, String sLocalName)
    {
        if (iParent == 0)
        {
            return 0;
        }
        int iChild = Node.getFirstChild(iParent);
        while (iChild != 0 && !sLocalName.equals(Node.getLocalName(iChild)))
        {
            iChild = Node.getNextSibling(iChild);
        }
        return iChild;
    }
}
