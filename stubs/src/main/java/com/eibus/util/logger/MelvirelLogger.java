// Stand-in for the host platform's logger: writes to standard error.
package com.eibus.util.logger;

import com.eibus.localization.IStringResource;

/**
 * A logger for one class. Debug output is written only when the system property xreport.debug is
 * true; warnings and errors are always written, with their formatted message.
 */
public class MelvirelLogger
{
    private final String m_sName;

    private MelvirelLogger(String sName)
    {
        m_sName = sName;
    }

    /**
     * Returns a logger for the given class.
     *
     * @param cClass The class that logs.
     * @return The logger.
     */
    public static MelvirelLogger getMelvirelLogger(Class<?> cClass)
    {
        return new MelvirelLogger(cClass.getName());
    }

    /**
     * Tells whether debug messages are written (system property xreport.debug=true).
     *
     * @return true when debug is enabled.
     */
    public boolean isDebugEnabled()
    {
        return Boolean.getBoolean("xreport.debug");
    }

    /**
     * Tells whether warnings are written; they always are.
     *
     * @return true.
     */
    public boolean isWarningEnabled()
    {
        return true;
    }

    /**
     * Writes a debug message when debug is enabled.
     *
     * @param sMessage The message.
     */
    public void debug(String sMessage)
    {
        debug(sMessage, null);
    }

    /**
     * Writes a debug message and the throwable's stack trace when debug is enabled.
     *
     * @param sMessage The message.
     * @param tThrowable The throwable, or null.
     */
    public void debug(String sMessage, Throwable tThrowable)
    {
        if (isDebugEnabled())
        {
            write("DEBUG", sMessage, tThrowable);
        }
    }

    /**
     * Writes a warning.
     *
     * @param tThrowable The cause, or null.
     * @param srMessage The message.
     * @param aoParameters The message parameters.
     */
    public void warn(Throwable tThrowable, IStringResource srMessage, Object[] aoParameters)
    {
        write("WARN", srMessage.format(aoParameters), tThrowable);
    }

    /**
     * Writes an error.
     *
     * @param tThrowable The cause, or null.
     * @param srMessage The message.
     * @param aoParameters The message parameters.
     */
    public void error(Throwable tThrowable, IStringResource srMessage, Object[] aoParameters)
    {
        write("ERROR", srMessage.format(aoParameters), tThrowable);
    }

    private void write(String sLevel, String sMessage, Throwable tThrowable)
    {
        synchronized (System.err)
        {
            System.err.println(sLevel + " " + m_sName + ": " + sMessage);
            if (tThrowable != null)
            {
                tThrowable.printStackTrace();
            }
        }
    }
}
