package com.melvirel.xreport.exception;

import com.melvirel.coe.exception.ServerLocalizableException;
import com.eibus.localization.IStringResource;

/**
 * Exception used by the XReport component. ServerLocalized exceptions ensure that the exceptions are
 * put out in the designated language. To use a ServerLocalized exception, the SystemML.xml file must
 * contain the definitions on how the messages need to be formatted. The following is an example:
 * <p>
 * <code>
 * <msg id="XListException.XLIST_EXCEPTION_FETCH_PARAMETER_FAILED" structure="text" chain="true">
 * <![CDATA[ Unable to fetch parameter for XTuple[{0} : {1} : {2}]::InvalidField[{3}] }]>
 * </msg>
 * </code>
 * </p>
 */
public class XReportException extends ServerLocalizableException
{
    /**
     * Constructor. Use this if you are showing the message locally or the original SOAP sender wants
     * the fault details.
     * 
     * @param srMessage The message that the exception shows.
     * @param aoParameters The list of parameters that defines the sequence for the message.
     */
    public XReportException(IStringResource srMessage, Object... aoParameters)
    {
        // The message text comes from the string resource. Parameters fill its {0}, {1}, ...
        // placeholders in order.
        super(srMessage, aoParameters);
    }

    /**
     * Constructor, when the faultActor needs to be set explicitly.
     * 
     * @param sFaultActor The fault actor where the fault actually happened.
     * @param srMessage The message that the exception shows.
     * @param aoParameters The list of parameters that defines the sequence for the message.
     */
    public XReportException(String sFaultActor, IStringResource srMessage, Object... aoParameters)
    {
        // Use this when the fault actor must differ from the default set by the base class.
        super(sFaultActor, srMessage, aoParameters);
    }

    /**
     * Creates a new instance of this exception class.
     * 
     * @param tCause The cause throwable.
     * @param srMessage The message that the exception shows.
     * @param aoParameters The list of parameters that defines the sequence for the message.
     */
    public XReportException(Throwable tCause, IStringResource srMessage,
                                     Object... aoParameters)
    {
        // The cause is chained so the underlying failure stays visible alongside the localized
        // message.
        super(tCause, srMessage, aoParameters);
    }

    /**
     * Constructor. Automatic locale is only used when the SOAP messages are internally sent. Use
     * this if the original sender wants the fault details.
     * 
     * @param tCause The cause throwable.
     * @param sFaultActor The fault actor where the fault actually happened.
     * @param srMessage The message that the exception shows.
     * @param aoParameters The list of parameters that defines the sequence for the message.
     */
    public XReportException(Throwable tCause, String sFaultActor,
                                     IStringResource srMessage, Object... aoParameters)
    {
        // This combines a chained cause with an explicit fault actor. Parameters fill the message
        // placeholders in order.
        super(tCause, sFaultActor, srMessage, aoParameters);
    }

    /**
     * Constructor, when the faultActor needs to be set explicitly.
     * 
     * @param tCause The cause throwable.
     * @param plPreferredLocale Determines what locale is used.
     * @param sFaultActor Who threw the fault in the first place.
     * @param srMessage The string resource for the message.
     * @param aoParameters Parameters for the message.
     */
    public XReportException(Throwable tCause, PreferredLocale plPreferredLocale,
                                     String sFaultActor, IStringResource srMessage,
                                     Object... aoParameters)
    {
        // The locale is passed in explicitly rather than chosen automatically, so the message is
        // formatted in plPreferredLocale.
        super(tCause, plPreferredLocale, sFaultActor, srMessage, aoParameters);
    }
}
