// Stand-in for the host platform's bus exception: raised when a message cannot be sent or answered.
package com.eibus.exception;

/**
 * A failure of the bus while sending a message or waiting for its answer.
 */
public class ExceptionGroup extends Exception
{
    /**
     * Creates the exception.
     *
     * @param sMessage The message.
     */
    public ExceptionGroup(String sMessage)
    {
        super(sMessage);
    }

    /**
     * Creates the exception with a cause.
     *
     * @param sMessage The message.
     * @param tCause The cause.
     */
    public ExceptionGroup(String sMessage, Throwable tCause)
    {
        super(sMessage, tCause);
    }
}
