// Stand-in for the host platform's XPath API: the namespace bindings used to evaluate an XPath.
package com.eibus.xml.xpath;

import java.util.HashMap;
import java.util.Map;

/**
 * Prefix to namespace bindings for a namespace-aware XPath evaluation.
 */
public class XPathMetaInfo
{
    private final Map<String, String> bindings = new HashMap<>();

    /**
     * Binds a prefix to a namespace.
     *
     * @param prefix The prefix used in XPaths.
     * @param uri The namespace URI.
     */
    public void addNamespaceBinding(String prefix, String uri)
    {
        bindings.put(prefix, uri);
    }

    /**
     * Returns the namespace bound to a prefix, null when unbound.
     */
    String getNamespace(String prefix)
    {
        return bindings.get(prefix);
    }
}
