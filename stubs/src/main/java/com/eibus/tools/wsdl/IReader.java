// Stand-in for the host platform's WSDL tools: reads a method's WSDL.
package com.eibus.tools.wsdl;

import com.eibus.util.parser.wsdl.exception.WSDLException;

/**
 * Reads the WSDL of a method.
 */
public interface IReader
{
    /**
     * Sets the user on whose behalf WSDLs are read.
     *
     * @param userDN The user's DN.
     */
    void setContext(String userDN);

    /**
     * Reads the WSDL of a method.
     *
     * @param namespace The method's namespace.
     * @param method The method name.
     * @param version The method's version ("organization" or "isv").
     * @return The WSDL's root node; the caller frees it.
     * @throws WSDLException When the method or its WSDL is not found.
     */
    int read(String namespace, String method, String version) throws WSDLException;
}
