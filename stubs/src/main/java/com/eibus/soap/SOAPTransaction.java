// Stand-in for the host platform's SOAP processor: the context of one SOAP request.
package com.eibus.soap;

import java.util.Locale;

/**
 * One SOAP request being processed: who sent it and where the answer goes.
 */
public class SOAPTransaction
{
    private final Identity m_iIdentity;
    private final int m_iResponseEnvelope;

    /**
     * Creates the transaction.
     *
     * @param iIdentity The sender.
     * @param iResponseEnvelope The response envelope.
     */
    public SOAPTransaction(Identity iIdentity, int iResponseEnvelope)
    {
        m_iIdentity = iIdentity;
        m_iResponseEnvelope = iResponseEnvelope;
    }

    /**
     * @return The sender of the request.
     */
    public Identity getIdentity()
    {
        return m_iIdentity;
    }

    /**
     * @return The response envelope.
     */
    public int getResponseEnvelope()
    {
        return m_iResponseEnvelope;
    }

    /**
     * @return The sender's locale: the locale of this JVM.
     */
    public Locale getLocale()
    {
        return Locale.getDefault();
    }
}
