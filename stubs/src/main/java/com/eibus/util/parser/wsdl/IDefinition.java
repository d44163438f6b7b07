// Stand-in for the host platform's WSDL parser: a parsed WSDL definition.
package com.eibus.util.parser.wsdl;

import com.eibus.util.parser.wsdl.exception.WSDLException;

import java.util.ArrayList;

/**
 * A parsed WSDL definition.
 */
public interface IDefinition
{
    /**
     * Builds the request instance XML of an operation.
     *
     * @param method The operation (or request element) name.
     * @return The instance's root element, in the schema's target namespace; freed by {@link #free()}.
     * @throws WSDLException When the WSDL has no such operation or element.
     */
    int generateInstanceXMLForOperation(String method) throws WSDLException;

    /**
     * Returns the schemas of the WSDL's types section.
     *
     * @return A list of {@link com.eibus.util.parser.schema.Schema}.
     */
    ArrayList<?> getSchemas();

    /**
     * Frees the WSDL and the instances built from it.
     */
    void free();
}
