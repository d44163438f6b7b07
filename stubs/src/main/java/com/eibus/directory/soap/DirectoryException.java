// Stand-in for the host platform's directory API: a failed directory operation.
package com.eibus.directory.soap;

/**
 * Thrown when a directory operation fails, e.g. when an entry is absent.
 */
public class DirectoryException extends Exception
{
    /**
     * @param message What failed.
     */
    public DirectoryException(String message)
    {
        super(message);
    }

    /**
     * @param message What failed.
     * @param cause The underlying error.
     */
    public DirectoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
