// Stand-in for the host platform's directory API: one relative part ("cn=name") of a DN.
package com.eibus.directory.soap;

/**
 * A relative distinguished name: one "type=value" part of a DN.
 */
public class RDN
{
    private final String type;

    private final String value;

    RDN(String text)
    {
        int equals = text.indexOf('=');
        type = text.substring(0, equals).trim();
        value = text.substring(equals + 1).trim();
    }

    /**
     * Returns the value of this part, e.g. "demo" for "o=demo".
     *
     * @return The value.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Returns the part as "type=value".
     */
    @Override
    public String toString()
    {
        return type + "=" + value;
    }
}
