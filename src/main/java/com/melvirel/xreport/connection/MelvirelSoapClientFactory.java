package com.melvirel.xreport.connection;

/**
 * This factory class controls the different implementations of IMelvirelSoapClient that are available
 * for calling Melvirel methods.
 */
public class MelvirelSoapClientFactory
{
    /**
     * The IMelvirelSoapClient implementation class that is instantiated.
     */
    private static Class<? extends IMelvirelSoapClient> soapClientClass;

    /**
     * Create a new IMelvirelSoapClient implementation.
     * 
     * @return The new implementation.
     */

    public static IMelvirelSoapClient newInstance()
    {
        // setSoapClientClass must be called first. Without it, every request fails here.
        if (soapClientClass == null)
        {
            throw new IllegalStateException("SOAP client class is not set.");
        }

        try
        {
            // Each call creates a new instance through the public no-argument constructor. Any
            // reflection failure is rethrown as IllegalStateException with the cause kept.
            return soapClientClass.newInstance();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to create SOAP client instance.", e);
        }
    }

    /**
     * @return Returns the soapClientClass.
     */
    public static Class<? extends IMelvirelSoapClient> getSoapClientClass()
    {
        return soapClientClass;
    }

    /**
     * @param soapClientClass The soapClientClass to set.
     */
    public static void setSoapClientClass(Class<? extends IMelvirelSoapClient> soapClientClass)
    {
        // This is static, so the class applies to every later newInstance() call.
        MelvirelSoapClientFactory.soapClientClass = soapClientClass;
    }
    
}
