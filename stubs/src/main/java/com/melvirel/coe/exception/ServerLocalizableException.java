// Stand-in for the platform's localizable server exception: a formatted message that can be written as a SOAP Fault.
package com.melvirel.coe.exception;

import com.eibus.connector.nom.SOAPMessage;
import com.eibus.localization.IStringResource;
import com.eibus.soap.BodyBlock;
import com.eibus.xml.nom.Node;
import com.melvirel.coe.util.general.Util;

/**
 * An exception whose message is a string resource formatted with parameters. Only one language is
 * shipped, so the preferred locale does not change the text.
 */
public class ServerLocalizableException extends Exception
{
    /**
     * The locale a message is meant for.
     */
    public enum PreferredLocale
    {
        /** The locale of the SOAP request's sender. */
        SOAP_LOCALE,
        /** The locale of the administrator (logs). */
        MANAGEMENT_LOCALE
    }

    private final IStringResource m_srMessage;
    private final String m_sFaultActor;
    private PreferredLocale m_plPreferredLocale;

    /**
     * Creates the exception.
     *
     * @param srMessage The message.
     * @param aoParameters The message parameters.
     */
    public ServerLocalizableException(IStringResource srMessage, Object... aoParameters)
    {
        this(null, PreferredLocale.SOAP_LOCALE, null, srMessage, aoParameters);
    }

    /**
     * Creates the exception with a fault actor.
     *
     * @param sFaultActor Where the fault happened.
     * @param srMessage The message.
     * @param aoParameters The message parameters.
     */
    public ServerLocalizableException(String sFaultActor, IStringResource srMessage, Object... aoParameters)
    {
        this(null, PreferredLocale.SOAP_LOCALE, sFaultActor, srMessage, aoParameters);
    }

    /**
     * Creates the exception with a cause.
     *
     * @param tCause The cause.
     * @param srMessage The message.
     * @param aoParameters The message parameters.
     */
    public ServerLocalizableException(Throwable tCause, IStringResource srMessage, Object... aoParameters)
    {
        this(tCause, PreferredLocale.SOAP_LOCALE, null, srMessage, aoParameters);
    }

    /**
     * Creates the exception with a cause and a fault actor.
     *
     * @param tCause The cause.
     * @param sFaultActor Where the fault happened.
     * @param srMessage The message.
     * @param aoParameters The message parameters.
     */
    public ServerLocalizableException(Throwable tCause, String sFaultActor, IStringResource srMessage,
                                      Object... aoParameters)
    {
        this(tCause, PreferredLocale.SOAP_LOCALE, sFaultActor, srMessage, aoParameters);
    }

    /**
     * Creates the exception with a cause, a preferred locale and a fault actor.
     *
     * @param tCause The cause, or null.
     * @param plPreferredLocale The locale the message is meant for.
     * @param sFaultActor Where the fault happened, or null.
     * @param srMessage The message.
     * @param aoParameters The message parameters.
     */
    public ServerLocalizableException(Throwable tCause, PreferredLocale plPreferredLocale, String sFaultActor,
                                      IStringResource srMessage, Object... aoParameters)
    {
        super(srMessage.format(aoParameters), tCause);
        m_srMessage = srMessage;
        m_sFaultActor = sFaultActor;
        m_plPreferredLocale = plPreferredLocale;
    }

    /**
     * Sets the locale the message is meant for.
     *
     * @param plPreferredLocale The locale.
     */
    public void setPreferredLocale(PreferredLocale plPreferredLocale)
    {
        m_plPreferredLocale = plPreferredLocale;
    }

    /**
     * Replaces the content of the response's SOAP body by a SOAP Fault: faultcode Server, the
     * formatted message as faultstring, the fault actor if any, and a detail holding the message id
     * and the cause's stack trace.
     *
     * @param bbResponse The response body block.
     */
    public void toSOAPFault(BodyBlock bbResponse)
    {
        int iFault = SOAPMessage.setFault(bbResponse.getXMLNode(), getMessage(), null);
        if (m_sFaultActor != null)
        {
            Node.createTextElement("faultactor", m_sFaultActor, iFault);
        }

        int iDetail = Node.createElement("detail", iFault);
        Node.createTextElement("messageid", m_srMessage.getId(), iDetail);
        if (getCause() != null)
        {
            Node.createTextElement("stacktrace", Util.getStackTrace(getCause()), iDetail);
        }
    }
}
