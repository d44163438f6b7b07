// Stand-in for the host platform's SOAP processor: a method element in a SOAP body, with its definition.
package com.eibus.soap;

/**
 * The request or response method element of a SOAP message.
 */
public class BodyBlock
{
    private final int m_iMethod;
    private final MethodDefinition m_mdDefinition;

    /**
     * Creates the body block.
     *
     * @param iMethod The method element.
     * @param mdDefinition The definition of the method.
     */
    public BodyBlock(int iMethod, MethodDefinition mdDefinition)
    {
        m_iMethod = iMethod;
        m_mdDefinition = mdDefinition;
    }

    /**
     * @return The method element (request method or response method).
     */
    public int getXMLNode()
    {
        return m_iMethod;
    }

    /**
     * @return The definition of the method.
     */
    public MethodDefinition getMethodDefinition()
    {
        return m_mdDefinition;
    }
}
