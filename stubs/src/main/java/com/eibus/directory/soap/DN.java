// Stand-in for the host platform's directory API: a distinguished name as a list of RDNs.
package com.eibus.directory.soap;

import java.util.ArrayList;
import java.util.List;

/**
 * A distinguished name such as "cn=jdoe,cn=organizational users,o=demo,cn=melvirel".
 */
public class DN
{
    private final List<RDN> rdns;

    private DN(List<RDN> rdns)
    {
        this.rdns = rdns;
    }

    /**
     * Parses a DN; an empty string gives the empty DN.
     *
     * @param dn The DN text, parts separated by commas.
     * @return The DN.
     */
    public static DN getDN(String dn)
    {
        List<RDN> rdns = new ArrayList<>();
        for (String part : dn.split(","))
        {
            if (part.trim().length() > 0)
            {
                rdns.add(new RDN(part));
            }
        }
        return new DN(rdns);
    }

    /**
     * Returns the DN one level up (the empty DN above a single part).
     *
     * @return The parent DN.
     */
    public DN getParent()
    {
        return new DN(rdns.isEmpty() ? rdns : rdns.subList(1, rdns.size()));
    }

    /**
     * Returns the first (leftmost) part, or null for the empty DN.
     *
     * @return The RDN or null.
     */
    public RDN getRDN()
    {
        return rdns.isEmpty() ? null : rdns.get(0);
    }

    /**
     * Returns the DN as text, parts joined by commas.
     */
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (RDN rdn : rdns)
        {
            if (text.length() > 0)
            {
                text.append(',');
            }
            text.append(rdn);
        }
        return text.toString();
    }
}
