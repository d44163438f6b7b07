// Stand-in for the host platform's NOM connector: the middleware behind a connector.
package com.eibus.connector.nom;

import com.eibus.directory.soap.LDAPDirectory;

/**
 * The services a connector reaches directly.
 */
public class Middleware
{
    /**
     * @return The directory.
     */
    public LDAPDirectory getDirectory()
    {
        return new LDAPDirectory();
    }
}
