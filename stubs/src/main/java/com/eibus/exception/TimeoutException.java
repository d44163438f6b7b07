// Stand-in for the host platform's bus timeout: no answer came in time.
package com.eibus.exception;

/**
 * Raised when the answer to a message does not arrive in time.
 */
public class TimeoutException extends ExceptionGroup
{
    /**
     * Creates the exception.
     *
     * @param sMessage The message.
     */
    public TimeoutException(String sMessage)
    {
        super(sMessage);
    }
}
