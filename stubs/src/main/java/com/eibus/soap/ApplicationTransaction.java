// Stand-in for the host platform's SOAP processor: the transaction an application connector opens for each request.
package com.eibus.soap;

/**
 * One request's work inside an application connector.
 */
public interface ApplicationTransaction
{
    /**
     * Undoes the work of the transaction; called when process returned false.
     */
    void abort();

    /**
     * Tells whether this transaction handles methods of the given implementation type.
     *
     * @param sType The type attribute of the method's implementation.
     * @return true when the transaction can process the method.
     */
    boolean canProcess(String sType);

    /**
     * Completes the work of the transaction; called when process returned true.
     */
    void commit();

    /**
     * Handles the request method and fills the response method.
     *
     * @param bbRequest The request body block.
     * @param bbResponse The response body block.
     * @return true when the request was handled, false when a fault was written.
     */
    boolean process(BodyBlock bbRequest, BodyBlock bbResponse);
}
