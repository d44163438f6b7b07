// Stand-in for the host platform's NOM XML API: int handles over the nodes of namespace-aware DOM documents.
package com.eibus.xml.nom;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import com.melvirel.coe.util.xml.dom.NiceDOMWriter;

/**
 * Static operations on NOM nodes. A node is an int handle (0 means none) that maps to a DOM node.
 * All NOM work synchronizes on this class, because requests and report fills run in several threads.
 */
public final class Node
{
    private static final Map<Integer, org.w3c.dom.Node> NODES = new HashMap<>();
    private static final Map<org.w3c.dom.Node, Integer> HANDLES = new IdentityHashMap<>();
    private static int lastHandle;

    private Node()
    {
    }

    /**
     * Returns the handle of a DOM node, registering it when it has none yet.
     *
     * @param node The DOM node, or null.
     * @return The handle, 0 for null.
     */
    public static synchronized int handle(org.w3c.dom.Node node)
    {
        if (node == null)
        {
            return 0;
        }
        Integer handle = HANDLES.get(node);
        if (handle == null)
        {
            handle = ++lastHandle;
            HANDLES.put(node, handle);
            NODES.put(handle, node);
        }
        return handle;
    }

    /**
     * Returns the DOM node of a handle.
     *
     * @param handle The handle.
     * @return The DOM node, null for 0 or a freed handle.
     */
    public static synchronized org.w3c.dom.Node dom(int handle)
    {
        return NODES.get(handle);
    }

    private static Element element(int handle)
    {
        return (Element) NODES.get(handle);
    }

    /**
     * Frees a node and its subtree: the node is detached and its handles forgotten.
     *
     * @param node The node.
     */
    public static synchronized void delete(int node)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return;
        }
        detach(n);
        forget(n);
    }

    private static void forget(org.w3c.dom.Node n)
    {
        Integer handle = HANDLES.remove(n);
        if (handle != null)
        {
            NODES.remove(handle);
        }
        NamedNodeMap attributes = n.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++)
        {
            forget(attributes.item(i));
        }
        for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            forget(c);
        }
    }

    private static void detach(org.w3c.dom.Node n)
    {
        if (n.getParentNode() != null)
        {
            n.getParentNode().removeChild(n);
        }
    }

    /**
     * Detaches a node from its parent.
     *
     * @param node The node.
     * @return The same node, now without parent.
     */
    public static synchronized int unlink(int node)
    {
        detach(dom(node));
        return node;
    }

    /**
     * Returns the NOM document that owns a node.
     *
     * @param node The node.
     * @return Its document.
     */
    public static synchronized Document getDocument(int node)
    {
        return Document.of(dom(node).getOwnerDocument());
    }

    /**
     * Returns the node type: 8 for an element, 1 text, 2 CDATA, 3 comment, 4 processing instruction, 0 other.
     *
     * @param node The node.
     * @return The type.
     */
    public static synchronized int getType(int node)
    {
        switch (dom(node).getNodeType())
        {
            case org.w3c.dom.Node.ELEMENT_NODE:
                return 8;
            case org.w3c.dom.Node.TEXT_NODE:
                return 1;
            case org.w3c.dom.Node.CDATA_SECTION_NODE:
                return 2;
            case org.w3c.dom.Node.COMMENT_NODE:
                return 3;
            case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Returns the qualified name of an element as written (prefix:local).
     *
     * @param node The node.
     * @return The name.
     */
    public static synchronized String getName(int node)
    {
        return dom(node).getNodeName();
    }

    /**
     * Returns the local name of an element.
     *
     * @param node The node.
     * @return The name without prefix.
     */
    public static synchronized String getLocalName(int node)
    {
        org.w3c.dom.Node n = dom(node);
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /**
     * Returns the prefix of an element's name.
     *
     * @param node The node.
     * @return The prefix, null when the name has none.
     */
    public static synchronized String getPrefix(int node)
    {
        return dom(node).getPrefix();
    }

    /**
     * Returns the namespace of an element.
     *
     * @param node The node.
     * @return The namespace URI, "" when the element has none.
     */
    public static synchronized String getNamespaceURI(int node)
    {
        String uri = dom(node).getNamespaceURI();
        return uri != null ? uri : "";
    }

    /**
     * Returns the parent element of a node.
     *
     * @param node The node.
     * @return The parent, 0 when there is none.
     */
    public static synchronized int getParent(int node)
    {
        org.w3c.dom.Node parent = dom(node).getParentNode();
        return parent instanceof Element ? handle(parent) : 0;
    }

    /**
     * Returns the topmost ancestor element of a node (the node itself when it has no parent).
     *
     * @param node The node.
     * @return The root.
     */
    public static synchronized int getRoot(int node)
    {
        org.w3c.dom.Node n = dom(node);
        while (n.getParentNode() instanceof Element)
        {
            n = n.getParentNode();
        }
        return handle(n);
    }

    /**
     * Returns the first child node (of any type).
     *
     * @param node The node.
     * @return The first child, 0 when none.
     */
    public static synchronized int getFirstChild(int node)
    {
        org.w3c.dom.Node n = dom(node);
        return n == null ? 0 : handle(n.getFirstChild());
    }

    /**
     * Returns the first child element.
     *
     * @param node The node.
     * @return The first child element, 0 when none.
     */
    public static synchronized int getFirstElement(int node)
    {
        org.w3c.dom.Node n = dom(node);
        return n == null ? 0 : handle(nextElement(n.getFirstChild()));
    }

    /**
     * Returns the first child element, as {@link #getFirstElement(int)}.
     *
     * @param node The node.
     * @return The first child element, 0 when none.
     */
    public static synchronized int getFirstChildElement(int node)
    {
        return getFirstElement(node);
    }

    /**
     * Returns the last child element.
     *
     * @param node The node.
     * @return The last child element, 0 when none.
     */
    public static synchronized int getLastChildElement(int node)
    {
        org.w3c.dom.Node n = dom(node);
        org.w3c.dom.Node c = n == null ? null : n.getLastChild();
        while (c != null && !(c instanceof Element))
        {
            c = c.getPreviousSibling();
        }
        return handle(c);
    }

    /**
     * Returns the next sibling node (of any type).
     *
     * @param node The node.
     * @return The next sibling, 0 when none.
     */
    public static synchronized int getNextSibling(int node)
    {
        return handle(dom(node).getNextSibling());
    }

    /**
     * Returns the next sibling element.
     *
     * @param node The node.
     * @return The next sibling element, 0 when none.
     */
    public static synchronized int getNextElement(int node)
    {
        return handle(nextElement(dom(node).getNextSibling()));
    }

    private static org.w3c.dom.Node nextElement(org.w3c.dom.Node n)
    {
        while (n != null && !(n instanceof Element))
        {
            n = n.getNextSibling();
        }
        return n;
    }

    /**
     * Returns an attribute value by its qualified name.
     *
     * @param node The element.
     * @param name The attribute name as written.
     * @return The value, null when absent.
     */
    public static synchronized String getAttribute(int node, String name)
    {
        return getAttribute(node, name, null);
    }

    /**
     * Returns an attribute value by its qualified name.
     *
     * @param node The element.
     * @param name The attribute name as written.
     * @param defaultValue Returned when the attribute is absent.
     * @return The value.
     */
    public static synchronized String getAttribute(int node, String name, String defaultValue)
    {
        Element e = element(node);
        Attr a = e == null ? null : e.getAttributeNode(name);
        return a != null ? a.getValue() : defaultValue;
    }

    /**
     * Sets an attribute. "xmlns" and "xmlns:p" act as namespace declarations: the element and the
     * descendants that use that prefix (and see this declaration) take the new namespace.
     *
     * @param node The element.
     * @param name The attribute name as written.
     * @param value The value.
     */
    public static synchronized void setAttribute(int node, String name, String value)
    {
        Element e = element(node);
        if (name.equals("xmlns") || name.startsWith("xmlns:"))
        {
            e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, name, value);
            rebind(e, name.equals("xmlns") ? "" : name.substring(6), value.isEmpty() ? null : value, true);
        }
        else
        {
            int colon = name.indexOf(':');
            String uri = colon < 0 ? null : lookupNamespace(e, name.substring(0, colon));
            e.setAttributeNS(uri, name, value);
        }
    }

    /**
     * Removes an attribute by its qualified name.
     *
     * @param node The element.
     * @param name The attribute name as written.
     */
    public static synchronized void removeAttribute(int node, String name)
    {
        Element e = element(node);
        Attr a = e.getAttributeNode(name);
        if (a != null)
        {
            forget(a);
            e.removeAttributeNode(a);
        }
    }

    /**
     * Removes the named attributes from an element and all its descendants.
     *
     * @param node The element.
     * @param names The attribute names as written.
     */
    public static synchronized void removeAttributesRecursive(int node, String... names)
    {
        removeAttributes(element(node), names);
    }

    private static void removeAttributes(Element e, String[] names)
    {
        for (String name : names)
        {
            removeAttribute(handle(e), name);
        }
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c instanceof Element)
            {
                removeAttributes((Element) c, names);
            }
        }
    }

    /**
     * Returns the text of a node: the concatenated text and CDATA children of an element, or
     * the value of a text or attribute node.
     *
     * @param node The node.
     * @return The text, null when the node is 0 or has no text.
     */
    public static synchronized String getData(int node)
    {
        return getDataWithDefault(node, null);
    }

    /**
     * Returns the text of a node as {@link #getData(int)}, or a default when there is none.
     *
     * @param node The node.
     * @param defaultValue Returned when the node is 0 or has no text.
     * @return The text.
     */
    public static synchronized String getDataWithDefault(int node, String defaultValue)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return defaultValue;
        }
        if (!(n instanceof Element))
        {
            return n.getNodeValue();
        }
        StringBuilder sb = null;
        for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c instanceof org.w3c.dom.Text)
            {
                sb = sb == null ? new StringBuilder() : sb;
                sb.append(c.getNodeValue());
            }
        }
        return sb == null ? defaultValue : sb.toString();
    }

    /**
     * Sets the text of the child element <code>name</code> (created when missing), or with name
     * null the text of the parent itself. Existing text children are replaced.
     *
     * @param parent The parent element.
     * @param name The child name, or null.
     * @param text The text.
     * @return The element whose text was set.
     */
    public static synchronized int setDataElement(int parent, String name, String text)
    {
        Element target = element(parent);
        if (name != null)
        {
            Element child = null;
            for (org.w3c.dom.Node c = target.getFirstChild(); c != null && child == null; c = c.getNextSibling())
            {
                if (c instanceof Element && c.getNodeName().equals(name))
                {
                    child = (Element) c;
                }
            }
            target = child != null ? child : element(createElement(name, parent));
        }
        org.w3c.dom.Node c = target.getFirstChild();
        while (c != null)
        {
            org.w3c.dom.Node next = c.getNextSibling();
            if (c instanceof org.w3c.dom.Text)
            {
                target.removeChild(c);
                forget(c);
            }
            c = next;
        }
        if (text != null)
        {
            target.appendChild(target.getOwnerDocument().createTextNode(text));
        }
        return handle(target);
    }

    /**
     * Creates an element under a parent. Its namespace comes from the prefix of the name (or the
     * default namespace) as declared in scope at the parent.
     *
     * @param name The qualified name.
     * @param parent The parent element.
     * @return The new element.
     */
    public static synchronized int createElement(String name, int parent)
    {
        Element p = element(parent);
        Element e = newElement(p.getOwnerDocument(), name, p);
        p.appendChild(e);
        return handle(e);
    }

    /**
     * Creates an element with a text child under a parent; the namespace as {@link #createElement(String, int)}.
     *
     * @param name The qualified name.
     * @param text The text, none when null.
     * @param parent The parent element.
     * @return The new element.
     */
    public static synchronized int createTextElement(String name, String text, int parent)
    {
        int e = createElement(name, parent);
        addText(element(e), text);
        return e;
    }

    /**
     * Creates an element in the parent's namespace with the parent's prefix, optionally with a text child.
     *
     * @param name The local name.
     * @param text The text, none when null.
     * @param parent The parent element.
     * @return The new element.
     */
    public static synchronized int createElementWithParentNS(String name, String text, int parent)
    {
        Element p = element(parent);
        String qname = p.getPrefix() != null ? p.getPrefix() + ":" + name : name;
        Element e = p.getOwnerDocument().createElementNS(p.getNamespaceURI(), qname);
        p.appendChild(e);
        addText(e, text);
        return handle(e);
    }

    private static void addText(Element e, String text)
    {
        if (text != null)
        {
            e.appendChild(e.getOwnerDocument().createTextNode(text));
        }
    }

    /**
     * Creates a DOM element whose namespace is resolved at the given scope element.
     */
    static Element newElement(org.w3c.dom.Document doc, String name, Element scope)
    {
        int colon = name.indexOf(':');
        String uri = scope == null ? null : lookupNamespace(scope, colon < 0 ? "" : name.substring(0, colon));
        return doc.createElementNS(uri, name);
    }

    /**
     * Resolves a prefix ("" for the default namespace) as declared in scope at an element.
     */
    private static String lookupNamespace(Element e, String prefix)
    {
        for (org.w3c.dom.Node n = e; n instanceof Element; n = n.getParentNode())
        {
            Attr decl = ((Element) n).getAttributeNodeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                prefix.isEmpty() ? "xmlns" : prefix);
            if (decl != null)
            {
                return decl.getValue().isEmpty() ? null : decl.getValue();
            }
            if (prefixOf(n).equals(prefix) && (n.getNamespaceURI() != null || prefix.isEmpty()))
            {
                return n.getNamespaceURI();
            }
        }
        return null;
    }

    private static String prefixOf(org.w3c.dom.Node n)
    {
        return n.getPrefix() == null ? "" : n.getPrefix();
    }

    /**
     * Moves the element and its descendants that use the prefix into the newly declared namespace.
     */
    private static void rebind(Element e, String prefix, String uri, boolean declaringElement)
    {
        if (!declaringElement && e.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix.isEmpty() ? "xmlns" : prefix))
        {
            return;
        }
        if (prefixOf(e).equals(prefix))
        {
            e.getOwnerDocument().renameNode(e, uri, e.getNodeName());
        }
        if (!prefix.isEmpty())
        {
            NamedNodeMap attributes = e.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                if (prefix.equals(attributes.item(i).getPrefix()))
                {
                    e.getOwnerDocument().renameNode(attributes.item(i), uri, attributes.item(i).getNodeName());
                }
            }
        }
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c instanceof Element)
            {
                rebind((Element) c, prefix, uri, false);
            }
        }
    }

    /**
     * Moves one node to the end of a parent's children (from any document).
     *
     * @param node The node.
     * @param parent The new parent.
     * @return The node.
     */
    public static synchronized int appendToChildren(int node, int parent)
    {
        return appendToChildren(node, node, parent);
    }

    /**
     * Moves the siblings first..last to the end of a parent's children (from any document).
     *
     * @param first The first node.
     * @param last The last node; 0 means up to the last sibling.
     * @param parent The new parent.
     * @return The first node.
     */
    public static synchronized int appendToChildren(int first, int last, int parent)
    {
        org.w3c.dom.Node p = dom(parent);
        for (org.w3c.dom.Node n : siblings(first, last))
        {
            p.appendChild(adopt(p.getOwnerDocument(), n));
        }
        return first;
    }

    /**
     * Moves the siblings first..last to the start of a parent's children (from any document).
     *
     * @param first The first node.
     * @param last The last node; 0 means up to the last sibling.
     * @param parent The new parent.
     * @return The first node.
     */
    public static synchronized int insertInChildren(int first, int last, int parent)
    {
        org.w3c.dom.Node p = dom(parent);
        org.w3c.dom.Node before = p.getFirstChild();
        for (org.w3c.dom.Node n : siblings(first, last))
        {
            p.insertBefore(adopt(p.getOwnerDocument(), n), before);
        }
        return first;
    }

    /**
     * Copies the siblings first..last (deep) to the end of a parent's children.
     *
     * @param first The first node.
     * @param last The last node; 0 means up to the last sibling.
     * @param parent The parent of the copies.
     * @return The first copy.
     */
    public static synchronized int duplicateAndAppendToChildren(int first, int last, int parent)
    {
        org.w3c.dom.Node p = dom(parent);
        org.w3c.dom.Node firstCopy = null;
        for (org.w3c.dom.Node n : siblings(first, last))
        {
            org.w3c.dom.Node copy = p.getOwnerDocument().importNode(n, true);
            p.appendChild(copy);
            firstCopy = firstCopy == null ? copy : firstCopy;
        }
        return handle(firstCopy);
    }

    private static List<org.w3c.dom.Node> siblings(int first, int last)
    {
        List<org.w3c.dom.Node> nodes = new ArrayList<>();
        org.w3c.dom.Node end = dom(last);
        for (org.w3c.dom.Node n = dom(first); n != null; n = n.getNextSibling())
        {
            nodes.add(n);
            if (n == end)
            {
                break;
            }
        }
        return nodes;
    }

    private static org.w3c.dom.Node adopt(org.w3c.dom.Document doc, org.w3c.dom.Node n)
    {
        detach(n);
        return n.getOwnerDocument() == doc ? n : doc.adoptNode(n);
    }

    /**
     * Copies a node (detached, in the same document).
     *
     * @param node The node.
     * @param deep Whether to copy the subtree.
     * @return The copy.
     */
    public static synchronized int clone(int node, boolean deep)
    {
        return handle(dom(node).cloneNode(deep));
    }

    /**
     * Copies a node with its subtree (detached, in the same document).
     *
     * @param node The node.
     * @return The copy.
     */
    public static synchronized int duplicate(int node)
    {
        return clone(node, true);
    }

    /**
     * Writes a node as XML text, with the namespace declarations it needs.
     *
     * @param node The node.
     * @param pretty Whether to indent elements on their own lines.
     * @return The XML text.
     */
    public static synchronized String writeToString(int node, boolean pretty)
    {
        return NiceDOMWriter.write(dom(node), pretty ? 2 : 0, false, pretty, pretty);
    }

    /**
     * Writes the siblings first..last to a UTF-8 file with an XML declaration.
     *
     * @param first The first node.
     * @param last The last node; 0 means up to the last sibling.
     * @param path The file path.
     * @param indent Spaces per level; 0 writes compact XML.
     * @throws XMLException When the file cannot be written.
     */
    public static synchronized void writeToFile(int first, int last, String path, int indent) throws XMLException
    {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8))
        {
            boolean declaration = true;
            for (org.w3c.dom.Node n : siblings(first, last))
            {
                w.write(NiceDOMWriter.write(n, indent, declaration, indent > 0, indent > 0));
                declaration = false;
            }
        }
        catch (IOException e)
        {
            throw new XMLException("Cannot write " + path + ": " + e.getMessage(), e);
        }
    }
}
