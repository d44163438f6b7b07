// Stand-in for the host platform's message sets: a properties file on the class path.
package com.eibus.localization.message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The messages of one properties file, found on the class path by the set's dotted name.
 */
public class MessageSet
{
    private final String m_sName;
    private final Properties m_pTexts = new Properties();

    private MessageSet(String sName)
    {
        m_sName = sName;
    }

    /**
     * Reads the message set with the given name: the class path resource name.replace('.', '/') + ".properties".
     *
     * @param sName The set name, e.g. com.melvirel.xreport.connector.LogMessages.
     * @return The message set.
     * @throws IllegalStateException When the file is missing or unreadable.
     */
    public static MessageSet getMessageSet(String sName)
    {
        String sResource = sName.replace('.', '/') + ".properties";
        MessageSet msSet = new MessageSet(sName);

        try (InputStream isIn = MessageSet.class.getClassLoader().getResourceAsStream(sResource))
        {
            if (isIn == null)
            {
                throw new IllegalStateException("Message set not found on the class path: " + sResource);
            }
            msSet.m_pTexts.load(isIn);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read message set " + sResource, e);
        }
        return msSet;
    }

    /**
     * Returns the message with the given id.
     *
     * @param sId The message id.
     * @return The message.
     * @throws IllegalArgumentException When the set has no such id.
     */
    public Message getMessage(String sId)
    {
        String sText = m_pTexts.getProperty(sId);

        if (sText == null)
        {
            throw new IllegalArgumentException("Message " + sId + " not found in message set " + m_sName);
        }
        return new Message(sId, sText);
    }
}
