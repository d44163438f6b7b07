// Stand-in for the host platform's directory API: writes a directory entry as XML.
package com.eibus.directory.soap;

import com.eibus.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;

/**
 * Writes entries as {@code <entry dn=".."><attr><string>value</string>...</attr>...</entry>}.
 */
public class EntryToXML
{
    /**
     * Appends the entry as XML under parent; the elements take the parent's namespace.
     *
     * @param entry The directory entry.
     * @param parent The node to append the entry element to.
     */
    public static void appendToChildren(LDAPEntry entry, int parent)
    {
        int entryNode = Node.createElementWithParentNS("entry", null, parent);
        Node.setAttribute(entryNode, "dn", entry.getDN());
        for (Object item : entry.getAttributeSet())
        {
            LDAPAttribute attribute = (LDAPAttribute) item;
            int attributeNode = Node.createElementWithParentNS(attribute.getName(), null, entryNode);
            for (String value : attribute.getStringValueArray())
            {
                Node.createElementWithParentNS("string", value, attributeNode);
            }
        }
    }
}
