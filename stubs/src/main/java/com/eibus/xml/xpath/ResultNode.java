// Stand-in for the host platform's XPath API: reads the node of an XPath result.
package com.eibus.xml.xpath;

/**
 * Access to the node of a {@link NodeSet} result.
 */
public final class ResultNode
{
    private ResultNode()
    {
    }

    /**
     * Returns the NOM node of a result (an element, or a text or attribute node).
     *
     * @param result A result from {@link NodeSet#next()}.
     * @return The node handle.
     */
    public static int getElementNode(long result)
    {
        return (int) result;
    }
}
