// Stand-in for the host platform's NOM XML API: finds nodes by a simple path of element names.
package com.eibus.xml.nom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Path search over NOM nodes. A path is a sequence of:
 * <ul>
 * <li><code>&lt;name attr="v"&gt;</code>: the first one tests the start node, later ones step to the
 * children; name (qualified, as written) and attributes are optional: <code>&lt;&gt;</code> is any element;</li>
 * <li><code>?</code>: all elements at any depth below; the next <code>&lt;..&gt;</code> tests them;</li>
 * <li><code>fChild</code>: the child elements; the next <code>&lt;..&gt;</code> tests them;</li>
 * <li><code>"text"</code>: the text children with that value;</li>
 * <li><code>.parent</code>: one level up.</li>
 * </ul>
 * For example <code>&lt;&gt;&lt;methodset&gt;&lt;dn&gt;"x".parent.parent</code> gives the methodset whose dn is x.
 */
public final class Find
{
    private Find()
    {
    }

    /**
     * Returns all nodes that match a path.
     *
     * @param node The start node.
     * @param path The path.
     * @return The matches in document order, empty when none.
     */
    public static int[] match(int node, String path)
    {
        synchronized (Node.class)
        {
            org.w3c.dom.Node start = Node.dom(node);
            if (start == null)
            {
                return new int[0];
            }
            List<org.w3c.dom.Node> found = find(start, path);
            int[] result = new int[found.size()];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = Node.handle(found.get(i));
            }
            return result;
        }
    }

    /**
     * Returns the first node that matches a path.
     *
     * @param node The start node.
     * @param path The path.
     * @return The first match, 0 when none.
     */
    public static int firstMatch(int node, String path)
    {
        int[] matches = match(node, path);
        return matches.length > 0 ? matches[0] : 0;
    }

    private static List<org.w3c.dom.Node> find(org.w3c.dom.Node start, String path)
    {
        List<org.w3c.dom.Node> current = List.of(start);
        boolean testCurrent = true;
        int i = 0;
        while (i < path.length())
        {
            char c = path.charAt(i);
            if (c == '<')
            {
                int end = path.indexOf('>', i);
                Map<String, String> attributes = new LinkedHashMap<>();
                String name = parseTest(path.substring(i + 1, end), attributes);
                List<org.w3c.dom.Node> candidates = testCurrent ? current : children(current);
                current = new ArrayList<>();
                for (org.w3c.dom.Node n : candidates)
                {
                    if (matches(n, name, attributes))
                    {
                        current.add(n);
                    }
                }
                testCurrent = false;
                i = end + 1;
            }
            else if (c == '?')
            {
                Set<org.w3c.dom.Node> below = Collections.newSetFromMap(new IdentityHashMap<>());
                List<org.w3c.dom.Node> ordered = new ArrayList<>();
                for (org.w3c.dom.Node n : current)
                {
                    descendants(n, below, ordered);
                }
                current = ordered;
                testCurrent = true;
                i++;
            }
            else if (path.startsWith("fChild", i))
            {
                current = children(current);
                testCurrent = true;
                i += "fChild".length();
            }
            else if (c == '"')
            {
                int end = path.indexOf('"', i + 1);
                String text = path.substring(i + 1, end);
                List<org.w3c.dom.Node> texts = new ArrayList<>();
                for (org.w3c.dom.Node n : current)
                {
                    for (org.w3c.dom.Node t = n.getFirstChild(); t != null; t = t.getNextSibling())
                    {
                        if (t instanceof org.w3c.dom.Text && t.getNodeValue().equals(text))
                        {
                            texts.add(t);
                        }
                    }
                }
                current = texts;
                testCurrent = false;
                i = end + 1;
            }
            else if (path.startsWith(".parent", i))
            {
                Set<org.w3c.dom.Node> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                List<org.w3c.dom.Node> parents = new ArrayList<>();
                for (org.w3c.dom.Node n : current)
                {
                    if (n.getParentNode() instanceof Element && seen.add(n.getParentNode()))
                    {
                        parents.add(n.getParentNode());
                    }
                }
                current = parents;
                testCurrent = false;
                i += ".parent".length();
            }
            else if (Character.isWhitespace(c))
            {
                i++;
            }
            else
            {
                throw new IllegalArgumentException("Unsupported Find path at " + i + ": " + path);
            }
        }
        return current;
    }

    /**
     * Parses the inside of &lt;..&gt;: an optional name followed by attr="value" pairs.
     */
    private static String parseTest(String test, Map<String, String> attributes)
    {
        test = test.trim();
        int space = 0;
        while (space < test.length() && !Character.isWhitespace(test.charAt(space)))
        {
            space++;
        }
        String name = test.substring(0, space);
        if (name.contains("="))
        {
            space = 0;
            name = "";
        }
        String rest = test.substring(space).trim();
        while (!rest.isEmpty())
        {
            int eq = rest.indexOf('=');
            char quote = rest.charAt(eq + 1);
            int close = rest.indexOf(quote, eq + 2);
            attributes.put(rest.substring(0, eq).trim(), rest.substring(eq + 2, close));
            rest = rest.substring(close + 1).trim();
        }
        return name;
    }

    private static boolean matches(org.w3c.dom.Node n, String name, Map<String, String> attributes)
    {
        if (!(n instanceof Element) || !(name.isEmpty() || n.getNodeName().equals(name)))
        {
            return false;
        }
        for (Map.Entry<String, String> a : attributes.entrySet())
        {
            org.w3c.dom.Attr attr = ((Element) n).getAttributeNode(a.getKey());
            if (attr == null || !attr.getValue().equals(a.getValue()))
            {
                return false;
            }
        }
        return true;
    }

    private static List<org.w3c.dom.Node> children(List<org.w3c.dom.Node> nodes)
    {
        List<org.w3c.dom.Node> children = new ArrayList<>();
        for (org.w3c.dom.Node n : nodes)
        {
            for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            {
                if (c instanceof Element)
                {
                    children.add(c);
                }
            }
        }
        return children;
    }

    private static void descendants(org.w3c.dom.Node n, Set<org.w3c.dom.Node> seen, List<org.w3c.dom.Node> ordered)
    {
        for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c instanceof Element && seen.add(c))
            {
                ordered.add(c);
                descendants(c, seen, ordered);
            }
        }
    }
}
