// Stand-in for the platform's web gateway configuration factory: holds the gateway URL.
package com.melvirel.coe.util.cgc.config;

import java.net.URL;

/**
 * Creates web gateway connection settings.
 */
public class CGCConfigFactory
{
    private record GatewayConfiguration(URL url) implements ICGCConfiguration
    {
    }

    /**
     * Creates connection settings for the gateway at the given URL.
     *
     * @param uGateway The gateway URL.
     * @return The settings.
     */
    public static ICGCConfiguration createConfiguration(URL uGateway)
    {
        return new GatewayConfiguration(uGateway);
    }
}
