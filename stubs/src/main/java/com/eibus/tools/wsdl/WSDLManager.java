// Stand-in for the host platform's WSDL tools: gives readers that take WSDLs from the directory.
package com.eibus.tools.wsdl;

import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.directory.soap.LDAPUtil;
import com.eibus.util.parser.wsdl.exception.WSDLException;
import com.eibus.xml.nom.Document;
import com.novell.ldap.LDAPEntry;

/**
 * Manager of WSDL 1.1 readers.
 */
public class WSDLManager
{
    /**
     * Returns a new reader.
     *
     * @return A reader of method WSDLs (the busmethodsignature of the directory's method entry).
     */
    public IReader getReader()
    {
        return new DirectoryReader();
    }

    /**
     * Reads the busmethodsignature of a method entry found in the directory.
     */
    private static class DirectoryReader implements IReader
    {
        private final Document document = new Document();

        private String userDN;

        @Override
        public void setContext(String userDN)
        {
            this.userDN = userDN;
        }

        @Override
        public int read(String namespace, String method, String version) throws WSDLException
        {
            LDAPEntry entry = new LDAPDirectory().findMethod(namespace, method);
            int wsdl = (entry == null) ? 0 : LDAPUtil.getXMLNode(entry, "busmethodsignature", document);
            if (wsdl == 0)
            {
                throw new WSDLException("No WSDL for method " + method + " in namespace " + namespace
                        + " (user " + userDN + ")");
            }
            return wsdl;
        }
    }
}
