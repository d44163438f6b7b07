// Stand-in for the host platform's SOAP processor: a method's definition as read from its directory entry.
package com.eibus.soap;

import com.eibus.xml.nom.Node;

/**
 * The implementation of a SOAP method: its type and its implementation XML.
 */
public class MethodDefinition
{
    private final int m_iImplementation;

    /**
     * Creates the definition.
     *
     * @param iImplementation The parsed busmethodimplementation element.
     */
    public MethodDefinition(int iImplementation)
    {
        m_iImplementation = iImplementation;
    }

    /**
     * @return The implementation element (the parsed busmethodimplementation).
     */
    public int getImplementation()
    {
        return m_iImplementation;
    }

    /**
     * @return The type attribute of the implementation element.
     */
    public String getType()
    {
        return Node.getAttribute(m_iImplementation, "type");
    }
}
