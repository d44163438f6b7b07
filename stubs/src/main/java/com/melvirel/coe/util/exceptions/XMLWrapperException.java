// Stand-in for the shared utility library's XML exception: thrown by the DOM helpers when an XPath fails.
package com.melvirel.coe.util.exceptions;

/**
 * Thrown when an XML helper operation fails.
 */
public class XMLWrapperException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message The message.
     * @param cause The cause.
     */
    public XMLWrapperException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
