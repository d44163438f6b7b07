// Stand-in for the host platform's NOM XML API: the checked exception of parse, load and write.
package com.eibus.xml.nom;

/**
 * Thrown when XML cannot be parsed, loaded or written.
 */
public class XMLException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message The message.
     * @param cause The cause.
     */
    public XMLException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
