// Stand-in for the host platform's XPath API: evaluates XPath 1.0 over NOM nodes with javax.xml.xpath.
package com.eibus.xml.xpath;

import java.util.Iterator;
import java.util.function.UnaryOperator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.eibus.xml.nom.Node;

/**
 * A compiled XPath over NOM nodes. With an {@link XPathMetaInfo} the evaluation is
 * namespace-aware with its prefixes bound. Without one, element names match by local name and
 * any prefix written in the path is ignored.
 */
public class XPath
{
    private final String expression;

    private XPath(String expression)
    {
        this.expression = expression;
    }

    /**
     * Returns an XPath for an expression.
     *
     * @param expression The XPath 1.0 expression.
     * @return The XPath.
     */
    public static XPath getXPathInstance(String expression)
    {
        return new XPath(expression);
    }

    /**
     * Selects nodes, matching element names by local name.
     *
     * @param node The context node; 0 selects nothing.
     * @return The selected nodes.
     */
    public NodeSet selectNodeSet(int node)
    {
        return selectNodeSet(node, null);
    }

    /**
     * Selects nodes.
     *
     * @param node The context node; 0 selects nothing.
     * @param xmi The namespace bindings, or null to match element names by local name.
     * @return The selected nodes.
     */
    public NodeSet selectNodeSet(int node, XPathMetaInfo xmi)
    {
        synchronized (Node.class)
        {
            org.w3c.dom.Node context = Node.dom(node);
            if (context == null)
            {
                return new NodeSet(new long[0]);
            }
            String path = xmi != null ? expression : localNames(expression, false);
            try
            {
                NodeList list = (NodeList) evaluate(context, path, xmi == null ? null : xmi::getNamespace,
                    XPathConstants.NODESET);
                long[] results = new long[list.getLength()];
                for (int i = 0; i < results.length; i++)
                {
                    results[i] = Node.handle(list.item(i));
                }
                return new NodeSet(results);
            }
            catch (XPathExpressionException e)
            {
                throw new IllegalArgumentException("Invalid XPath " + expression + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Evaluates an XPath with javax.xml.xpath. A tree that hangs in no document (as NOM trees do)
     * is made its document's root element during the evaluation, so that "/" and "//" address
     * that tree.
     *
     * @param context The context node.
     * @param expression The XPath 1.0 expression.
     * @param namespaces Gives the namespace bound to a prefix (null if unbound), or null for none.
     * @param returnType An {@link XPathConstants} type.
     * @return The result.
     * @throws XPathExpressionException When the XPath is invalid.
     */
    public static Object evaluate(org.w3c.dom.Node context, String expression, UnaryOperator<String> namespaces,
        QName returnType) throws XPathExpressionException
    {
        javax.xml.xpath.XPath xpath = XPathFactory.newDefaultInstance().newXPath();
        if (namespaces != null)
        {
            xpath.setNamespaceContext(new NamespaceContext()
            {
                @Override
                public String getNamespaceURI(String prefix)
                {
                    String uri = namespaces.apply(prefix);
                    return uri != null ? uri : XMLConstants.NULL_NS_URI;
                }

                @Override
                public String getPrefix(String namespaceURI)
                {
                    return null;
                }

                @Override
                public Iterator<String> getPrefixes(String namespaceURI)
                {
                    return null;
                }
            });
        }
        org.w3c.dom.Node top = context;
        while (top.getParentNode() != null)
        {
            top = top.getParentNode();
        }
        org.w3c.dom.Document doc = top instanceof org.w3c.dom.Document ? (org.w3c.dom.Document) top : top.getOwnerDocument();
        synchronized (doc)
        {
            if (!(top instanceof Element) || doc.getDocumentElement() != null)
            {
                return xpath.evaluate(expression, context, returnType);
            }
            doc.appendChild(top);
            try
            {
                return xpath.evaluate(expression, context, returnType);
            }
            finally
            {
                doc.removeChild(top);
            }
        }
    }

    /**
     * Rewrites the element name tests of an XPath to match by local name: <code>p:name</code>
     * and <code>name</code> become <code>*[local-name()='name']</code>, <code>p:*</code> becomes
     * <code>*</code> and <code>@p:name</code> becomes <code>@*[local-name()='name']</code>.
     *
     * @param expression The XPath 1.0 expression.
     * @param keepPrefixed Whether to leave prefixed name tests as they are.
     * @return The rewritten expression.
     */
    public static String localNames(String expression, boolean keepPrefixed)
    {
        StringBuilder out = new StringBuilder();
        boolean operandEnd = false;
        boolean attribute = false;
        int i = 0;
        int n = expression.length();
        while (i < n)
        {
            char c = expression.charAt(i);
            if (Character.isWhitespace(c))
            {
                out.append(c);
                i++;
            }
            else if (c == '\'' || c == '"')
            {
                int end = expression.indexOf(c, i + 1);
                out.append(expression, i, end + 1);
                i = end + 1;
                operandEnd = true;
            }
            else if (Character.isDigit(c) || c == '.' || c == '$')
            {
                int end = i + 1;
                while (end < n && (Character.isLetterOrDigit(expression.charAt(end)) || ".-_:".indexOf(expression.charAt(end)) >= 0))
                {
                    end++;
                }
                out.append(expression, i, end);
                i = end;
                operandEnd = true;
            }
            else if (c == '@')
            {
                out.append(c);
                i++;
                attribute = true;
                operandEnd = false;
            }
            else if (c == '*')
            {
                out.append(c);
                i++;
                // A multiplication after an operand, else a name test.
                operandEnd = !operandEnd;
                attribute = false;
            }
            else if (Character.isLetter(c) || c == '_')
            {
                int end = nameEnd(expression, i);
                String name = expression.substring(i, end);
                if (operandEnd)
                {
                    // and, or, div, mod
                    out.append(name);
                    operandEnd = false;
                    i = end;
                    continue;
                }
                String prefix = null;
                if (end + 1 < n && expression.charAt(end) == ':' && expression.charAt(end + 1) != ':')
                {
                    prefix = name;
                    int localEnd = expression.charAt(end + 1) == '*' ? end + 2 : nameEnd(expression, end + 1);
                    name = expression.substring(end + 1, localEnd);
                    end = localEnd;
                }
                int next = end;
                while (next < n && Character.isWhitespace(expression.charAt(next)))
                {
                    next++;
                }
                if (prefix == null && next < n && expression.charAt(next) == '(')
                {
                    // A function or node type test.
                    out.append(name);
                    operandEnd = false;
                }
                else if (prefix == null && expression.startsWith("::", next))
                {
                    out.append(name).append("::");
                    attribute = name.equals("attribute");
                    operandEnd = false;
                    end = next + 2;
                }
                else
                {
                    if (prefix != null && keepPrefixed)
                    {
                        out.append(prefix).append(':').append(name);
                    }
                    else if (name.equals("*"))
                    {
                        out.append('*');
                    }
                    else if (attribute && prefix == null)
                    {
                        out.append(name);
                    }
                    else
                    {
                        out.append("*[local-name()='").append(name).append("']");
                    }
                    operandEnd = true;
                    attribute = false;
                }
                i = end;
            }
            else
            {
                out.append(c);
                i++;
                operandEnd = c == ')' || c == ']';
                attribute = false;
            }
        }
        return out.toString();
    }

    private static int nameEnd(String s, int start)
    {
        int end = start;
        while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || "._-".indexOf(s.charAt(end)) >= 0))
        {
            end++;
        }
        return end;
    }
}
