// Stand-in for the shared utility library's DOM writer: writes DOM nodes as XML text, indented or compact.
package com.melvirel.coe.util.xml.dom;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes DOM nodes as XML text. Elements of namespace-aware documents get the namespace
 * declarations they need, so the text parses back to the same namespaces.
 */
public final class NiceDOMWriter
{
    private NiceDOMWriter()
    {
    }

    /**
     * Writes a node as XML text.
     *
     * @param node The node (element, document or text).
     * @param indent The spaces per nesting level when newLines is set.
     * @param declaration Whether to start with an XML declaration (UTF-8).
     * @param newLines Whether to put each element on its own, indented line. Elements that
     *            contain text are written on one line, so text and CDATA stay as they are.
     * @param skipWhitespace Whether to leave out whitespace-only text between elements.
     * @return The XML text.
     */
    public static String write(Node node, int indent, boolean declaration, boolean newLines, boolean skipWhitespace)
    {
        StringBuilder sb = new StringBuilder();
        if (declaration)
        {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            if (newLines)
            {
                sb.append('\n');
            }
        }
        Map<String, String> scope = new HashMap<>();
        scope.put("", "");
        if (node.getNodeType() == Node.DOCUMENT_NODE)
        {
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
            {
                if (!(skipWhitespace && isWhitespace(c)))
                {
                    writeNode(sb, c, scope, 0, indent, newLines, skipWhitespace);
                    newLine(sb, newLines);
                }
            }
        }
        else
        {
            writeNode(sb, node, scope, 0, indent, newLines, skipWhitespace);
            newLine(sb, newLines);
        }
        return sb.toString();
    }

    /**
     * Writes a node as compact XML text without XML declaration.
     *
     * @param node The node.
     * @return The XML text.
     */
    public static String compactWrite(Node node)
    {
        return write(node, 0, false, false, false);
    }

    private static void newLine(StringBuilder sb, boolean newLines)
    {
        if (newLines)
        {
            sb.append('\n');
        }
    }

    private static boolean isWhitespace(Node n)
    {
        return n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty();
    }

    private static void writeNode(StringBuilder sb, Node n, Map<String, String> scope, int level, int indent,
        boolean newLines, boolean skipWhitespace)
    {
        switch (n.getNodeType())
        {
            case Node.ELEMENT_NODE:
                writeElement(sb, (Element) n, scope, level, indent, newLines, skipWhitespace);
                break;
            case Node.TEXT_NODE:
                sb.append(escape(n.getNodeValue(), false));
                break;
            case Node.CDATA_SECTION_NODE:
                sb.append("<![CDATA[").append(n.getNodeValue().replace("]]>", "]]]]><![CDATA[>")).append("]]>");
                break;
            case Node.COMMENT_NODE:
                sb.append("<!--").append(n.getNodeValue()).append("-->");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                sb.append("<?").append(n.getNodeName()).append(' ').append(n.getNodeValue()).append("?>");
                break;
            case Node.ATTRIBUTE_NODE:
                sb.append(escape(n.getNodeValue(), false));
                break;
            default:
                break;
        }
    }

    private static void writeElement(StringBuilder sb, Element e, Map<String, String> outerScope, int level,
        int indent, boolean newLines, boolean skipWhitespace)
    {
        Map<String, String> scope = new HashMap<>(outerScope);
        boolean namespaced = e.getLocalName() != null;
        String prefix = e.getPrefix() == null ? "" : e.getPrefix();
        String uri = e.getNamespaceURI() == null ? "" : e.getNamespaceURI();

        sb.append('<').append(e.getNodeName());
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Attr a = (Attr) attributes.item(i);
            String value = a.getValue();
            if (namespaced && XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()))
            {
                String declared = a.getPrefix() == null ? "" : a.getLocalName();
                // The element's own namespace wins over a declaration that contradicts it.
                value = declared.equals(prefix) ? uri : value;
                scope.put(declared, value);
            }
            sb.append(' ').append(a.getName()).append("=\"").append(escape(value, true)).append('"');
        }
        if (namespaced)
        {
            declare(sb, scope, prefix, uri);
            for (int i = 0; i < attributes.getLength(); i++)
            {
                Attr a = (Attr) attributes.item(i);
                if (a.getPrefix() != null && a.getNamespaceURI() != null
                    && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
                    && !XMLConstants.XML_NS_URI.equals(a.getNamespaceURI()))
                {
                    declare(sb, scope, a.getPrefix(), a.getNamespaceURI());
                }
            }
        }

        boolean hasText = false;
        boolean empty = true;
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (!(skipWhitespace && isWhitespace(c)))
            {
                empty = false;
                hasText |= c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE;
            }
        }
        if (empty)
        {
            sb.append("/>");
            return;
        }
        sb.append('>');
        boolean lines = newLines && !hasText;
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (!(skipWhitespace && isWhitespace(c)))
            {
                if (lines)
                {
                    sb.append('\n').append(" ".repeat(indent * (level + 1)));
                }
                writeNode(sb, c, scope, level + 1, indent, lines, skipWhitespace);
            }
        }
        if (lines)
        {
            sb.append('\n').append(" ".repeat(indent * level));
        }
        sb.append("</").append(e.getNodeName()).append('>');
    }

    private static void declare(StringBuilder sb, Map<String, String> scope, String prefix, String uri)
    {
        if (!uri.equals(scope.getOrDefault(prefix, "")))
        {
            sb.append(' ').append(prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix).append("=\"")
                .append(escape(uri, true)).append('"');
            scope.put(prefix, uri);
        }
    }

    private static String escape(String s, boolean attribute)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                    sb.append(attribute ? "&#10;" : "\n");
                    break;
                case '\r':
                    sb.append("&#13;");
                    break;
                case '\t':
                    sb.append(attribute ? "&#9;" : "\t");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
