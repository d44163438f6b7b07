// Stand-in for the shared utility library's NOM helpers: strips namespaces from a NOM subtree.
package com.melvirel.coe.util.xml.nom;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import com.eibus.xml.nom.Node;

/**
 * NOM utilities.
 */
public final class XmlUtils
{
    private XmlUtils()
    {
    }

    /**
     * Takes a subtree out of all namespaces, so that it is written without any namespace
     * declaration: xmlns attributes and prefixed (namespaced) attributes such as
     * xsi:schemaLocation are removed, and elements keep only their local names.
     *
     * @param node The root of the subtree.
     */
    public static void removeNamespaceDeclarations(int node)
    {
        synchronized (Node.class)
        {
            strip((Element) Node.dom(node));
        }
    }

    private static void strip(Element e)
    {
        NamedNodeMap attributes = e.getAttributes();
        for (int i = attributes.getLength() - 1; i >= 0; i--)
        {
            Attr a = (Attr) attributes.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
                || (a.getPrefix() != null && !XMLConstants.XML_NS_URI.equals(a.getNamespaceURI())))
            {
                e.removeAttributeNode(a);
            }
        }
        if (e.getNamespaceURI() != null)
        {
            e = (Element) e.getOwnerDocument().renameNode(e, null, e.getLocalName());
        }
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c instanceof Element)
            {
                strip((Element) c);
            }
        }
    }
}
