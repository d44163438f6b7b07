// Stand-in for the host platform's schema parser: one declaration of a schema.
package com.eibus.util.parser.schema;

/**
 * A top-level declaration of a schema.
 */
public interface ISchemaComponent
{
    /**
     * Returns the declaration's node in the parsed WSDL (not a copy).
     *
     * @param deep Not used.
     * @return The declaration element.
     */
    int getXMLNode(boolean deep);
}
