// Stand-in for the shared utility library's NOM XPath helper: selects NOM nodes and values by XPath.
package com.melvirel.coe.util.xml.nom;

import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.NodeSet;
import com.eibus.xml.xpath.XPath;
import com.eibus.xml.xpath.XPathMetaInfo;

/**
 * XPath selection on NOM nodes. The overloads without {@link XPathMetaInfo} match element names by
 * local name and ignore prefixes written in the path; with one, prefixes are bound by it.
 */
public final class XPathHelper
{
    private XPathHelper()
    {
    }

    /**
     * Selects the first matching node, matching names by local name.
     *
     * @param node The context node.
     * @param xpath The XPath.
     * @return The node, 0 when none.
     */
    public static int selectSingleNode(int node, String xpath)
    {
        return selectSingleNode(node, xpath, null);
    }

    /**
     * Selects the first matching node.
     *
     * @param node The context node.
     * @param xpath The XPath.
     * @param xmi The namespace bindings, or null to match by local name.
     * @return The node, 0 when none.
     */
    public static int selectSingleNode(int node, String xpath, XPathMetaInfo xmi)
    {
        NodeSet set = XPath.getXPathInstance(xpath).selectNodeSet(node, xmi);
        return set.hasNext() ? (int) set.next() : 0;
    }

    /**
     * Selects all matching nodes, matching names by local name.
     *
     * @param node The context node.
     * @param xpath The XPath.
     * @return The nodes, empty when none.
     */
    public static int[] selectNodes(int node, String xpath)
    {
        return selectNodes(node, xpath, null);
    }

    /**
     * Selects all matching nodes.
     *
     * @param node The context node.
     * @param xpath The XPath.
     * @param xmi The namespace bindings, or null to match by local name.
     * @return The nodes, empty when none.
     */
    public static int[] selectNodes(int node, String xpath, XPathMetaInfo xmi)
    {
        NodeSet set = XPath.getXPathInstance(xpath).selectNodeSet(node, xmi);
        int[] nodes = new int[set.size()];
        for (int i = 0; i < nodes.length; i++)
        {
            nodes[i] = (int) set.next();
        }
        return nodes;
    }

    /**
     * Returns the value of the first match (text, attribute value, or an element's text), matching names by local name.
     *
     * @param node The context node.
     * @param xpath The XPath.
     * @return The value, null when nothing matches.
     */
    public static String getStringValue(int node, String xpath)
    {
        return getStringValue(node, xpath, null, null);
    }

    /**
     * Returns the value of the first match, matching names by local name.
     *
     * @param node The context node.
     * @param xpath The XPath.
     * @param defaultValue Returned when nothing matches.
     * @return The value.
     */
    public static String getStringValue(int node, String xpath, String defaultValue)
    {
        return getStringValue(node, xpath, null, defaultValue);
    }

    /**
     * Returns the value of the first match.
     *
     * @param node The context node.
     * @param xpath The XPath.
     * @param xmi The namespace bindings, or null to match by local name.
     * @return The value, null when nothing matches.
     */
    public static String getStringValue(int node, String xpath, XPathMetaInfo xmi)
    {
        return getStringValue(node, xpath, xmi, null);
    }

    /**
     * Returns the value of the first match.
     *
     * @param node The context node.
     * @param xpath The XPath.
     * @param xmi The namespace bindings, or null to match by local name.
     * @param defaultValue Returned when nothing matches.
     * @return The value.
     */
    public static String getStringValue(int node, String xpath, XPathMetaInfo xmi, String defaultValue)
    {
        int found = selectSingleNode(node, xpath, xmi);
        org.w3c.dom.Node n = Node.dom(found);
        return n != null ? n.getTextContent() : defaultValue;
    }
}
