// Stand-in for the shared utility library's namespace registry: prefixes for prSelectSingleNode.
package com.melvirel.coe.util.xml.dom;

import java.util.HashMap;
import java.util.Map;

/**
 * A global registry of prefix to namespace bindings, used by {@link XPathHelper#prSelectSingleNode}.
 */
public final class NamespaceConstants
{
    private static final Map<String, String> PREFIXES = new HashMap<>();

    private NamespaceConstants()
    {
    }

    /**
     * Registers a namespace under a prefix. When the prefix is taken by another namespace, a
     * numbered variant (ns1, ns2, ..) is used.
     *
     * @param prefix The wanted prefix.
     * @param uri The namespace URI.
     * @return The prefix bound to the namespace.
     */
    public static synchronized String registerPrefix(String prefix, String uri)
    {
        String candidate = prefix;
        for (int i = 1; PREFIXES.containsKey(candidate) && !PREFIXES.get(candidate).equals(uri); i++)
        {
            candidate = prefix + i;
        }
        PREFIXES.put(candidate, uri);
        return candidate;
    }

    /**
     * Returns the namespace registered under a prefix, null when none.
     */
    static synchronized String getNamespace(String prefix)
    {
        return PREFIXES.get(prefix);
    }
}
