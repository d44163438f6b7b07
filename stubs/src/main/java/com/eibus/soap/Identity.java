// Stand-in for the host platform's SOAP processor: the user a request runs as.
package com.eibus.soap;

/**
 * The identity of the request's sender.
 */
public class Identity
{
    private final String m_sOrgUserDN;

    /**
     * Creates the identity.
     *
     * @param sOrgUserDN The DN of the organizational user.
     */
    public Identity(String sOrgUserDN)
    {
        m_sOrgUserDN = sOrgUserDN;
    }

    /**
     * @return The DN of the organizational user.
     */
    public String getOrgUserDN()
    {
        return m_sOrgUserDN;
    }
}
