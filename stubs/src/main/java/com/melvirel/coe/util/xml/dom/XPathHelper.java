// Stand-in for the shared utility library's DOM XPath helper: selects org.w3c.dom nodes by XPath.
package com.melvirel.coe.util.xml.dom;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath selection on DOM nodes. {@link #selectSingleNode} and {@link #selectNodeList} match
 * element names by local name (prefixes in the path are ignored), so they work on documents
 * parsed with or without namespace awareness. {@link #prSelectSingleNode} resolves prefixes
 * registered with {@link NamespaceConstants}.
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
     * @return The node, null when none.
     * @throws TransformerException When the XPath is invalid.
     */
    public static Node selectSingleNode(Node node, String xpath) throws TransformerException
    {
        return selectNodeList(node, xpath).item(0);
    }

    /**
     * Selects all matching nodes, matching names by local name.
     *
     * @param node The context node.
     * @param xpath The XPath.
     * @return The nodes.
     * @throws TransformerException When the XPath is invalid.
     */
    public static NodeList selectNodeList(Node node, String xpath) throws TransformerException
    {
        return evaluate(node, com.eibus.xml.xpath.XPath.localNames(xpath, false), false);
    }

    /**
     * Selects the first matching node; prefixes are those registered with {@link NamespaceConstants},
     * unprefixed names match by local name.
     *
     * @param node The context node.
     * @param xpath The XPath.
     * @return The node, null when none.
     * @throws TransformerException When the XPath is invalid.
     */
    public static Node prSelectSingleNode(Node node, String xpath) throws TransformerException
    {
        return evaluate(node, com.eibus.xml.xpath.XPath.localNames(xpath, true), true).item(0);
    }

    private static NodeList evaluate(Node node, String xpath, boolean registeredPrefixes) throws TransformerException
    {
        try
        {
            return (NodeList) com.eibus.xml.xpath.XPath.evaluate(node, xpath,
                    registeredPrefixes ? NamespaceConstants::getNamespace : null, XPathConstants.NODESET);
        }
        catch (XPathExpressionException e)
        {
            throw new TransformerException("Invalid XPath " + xpath + ": " + e.getMessage(), e);
        }
    }
}
