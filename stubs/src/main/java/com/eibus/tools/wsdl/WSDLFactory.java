// Stand-in for the host platform's WSDL tools: hands out the WSDL manager.
package com.eibus.tools.wsdl;

/**
 * Entry point of the WSDL tools.
 */
public class WSDLFactory
{
    /**
     * Returns the manager for a WSDL version; only "1.1" exists.
     *
     * @param version The WSDL version.
     * @return The manager.
     */
    public static WSDLManager getWSDLManager(String version)
    {
        return new WSDLManager();
    }
}
