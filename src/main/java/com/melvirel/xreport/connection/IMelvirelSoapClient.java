package com.melvirel.xreport.connection;

import com.melvirel.coe.util.cgc.config.IAuthenticationConfiguration;
import com.melvirel.coe.util.cgc.config.ICGCConfiguration;
import com.melvirel.xreport.exception.MelvirelException;

import org.w3c.dom.Element;

/**
 * Interface which can be used to call Melvirel methods, either with or without a Melvirel Gateway.
 */
public interface IMelvirelSoapClient
{
    /**
     * Initializes the SOAP client for sending messages directly to the Melvirel Bus.
     * 
     * @param sOrganization The organization requests are sent in by default.
     * @param sUser The user requests are sent as.
     * @throws UnsupportedOperationException If this type of sending messages is not supported by the
     *         implementation.
     */
    void initializeForBus(String sOrganization, String sUser) throws UnsupportedOperationException, MelvirelException;

    /**
     * Initializes the SOAP client for sending messages to a Melvirel Web Gateway.
     * 
     * @param authConfig The authentication configuration.
     * @param cgcConfig The configuration of the gateway.
     * @throws UnsupportedOperationException If this type of sending messages is not supported by the
     *         implementation.
     */
    void initializeForWebGateway(IAuthenticationConfiguration authConfig, ICGCConfiguration cgcConfig)
            throws UnsupportedOperationException, MelvirelException;

    /**
     * Sends a SOAP-envelope and wait for its reply.
     * 
     * @param eMethod The SOAP method element inside its envelope.
     * @param sOrganization The organization to send the request in. Leave <code>null</code> for
     *        the default organization.
     * @return The reply envelope.
     * @throws MelvirelException In case of communication errors.
     * @throws MelvirelException If initializeForBus or initializeForWebGateway has not yet been
     *         called.
     */
    Element sendAndWait(Element eMethod, String sOrganization) throws MelvirelException;
}
