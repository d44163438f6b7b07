// Stand-in for the host platform's schema parser: a schema element of a WSDL.
package com.eibus.util.parser.schema;

import com.eibus.xml.nom.Node;

/**
 * A schema (an xsd:schema element of a WSDL's types section).
 */
public class Schema
{
    private final int schema;

    /**
     * @param schema The schema element.
     */
    public Schema(int schema)
    {
        this.schema = schema;
    }

    /**
     * Returns a top-level element declaration by name.
     *
     * @param name The element's name.
     * @return The declaration, or null if the schema has none of that name.
     */
    public ISchemaComponent getXSDComponent(String name)
    {
        for (int child = Node.getFirstElement(schema); child != 0; child = Node.getNextElement(child))
        {
            if ("element".equals(Node.getLocalName(child)) && name.equals(Node.getAttribute(child, "name")))
            {
                int declaration = child;
                return deep -> declaration;
            }
        }
        return null;
    }
}
