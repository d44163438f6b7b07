// Stand-in for the host platform's WSDL parser: a WSDL that cannot be read or used.
package com.eibus.util.parser.wsdl.exception;

/**
 * Thrown when a WSDL is missing or lacks what is asked of it.
 */
public class WSDLException extends Exception
{
    /**
     * @param message What is wrong.
     */
    public WSDLException(String message)
    {
        super(message);
    }
}
