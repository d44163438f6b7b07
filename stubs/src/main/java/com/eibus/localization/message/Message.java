// Stand-in for the host platform's message: one text of a message set, formatted with MessageFormat.
package com.eibus.localization.message;

import com.eibus.localization.IStringResource;

import java.text.MessageFormat;

/**
 * One text of a message set.
 */
public class Message implements IStringResource
{
    private final String m_sId;
    private final String m_sText;

    Message(String sId, String sText)
    {
        m_sId = sId;
        m_sText = sText;
    }

    /**
     * @see com.eibus.localization.IStringResource#getId()
     */
    public String getId()
    {
        return m_sId;
    }

    /**
     * Formats the text with java.text.MessageFormat.
     *
     * @see com.eibus.localization.ILocalizableString#format(java.lang.Object[])
     */
    public String format(Object... aoParameters)
    {
        return MessageFormat.format(m_sText, aoParameters);
    }

    /**
     * Returns the unformatted text.
     */
    @Override
    public String toString()
    {
        return m_sText;
    }
}
