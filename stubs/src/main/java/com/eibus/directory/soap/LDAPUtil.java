// Stand-in for the host platform's directory API: reads XML held in directory attributes.
package com.eibus.directory.soap;

import com.eibus.xml.nom.Document;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;

/**
 * Helpers for directory entries.
 */
public class LDAPUtil
{
    /**
     * Parses the first value of an attribute as XML.
     *
     * @param entry The directory entry.
     * @param attrName The attribute holding XML text, e.g. "busmethodsignature".
     * @param doc The document to parse in.
     * @return The root of the parsed XML, or 0 when the entry has no such attribute.
     */
    public static int getXMLNode(LDAPEntry entry, String attrName, Document doc)
    {
        LDAPAttribute attribute = entry.getAttribute(attrName);
        if (attribute == null)
        {
            return 0;
        }
        try
        {
            return doc.parseString(attribute.getStringValue());
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Attribute " + attrName + " of " + entry.getDN() + " is not XML", e);
        }
    }
}
