package com.melvirel.xreport.connection;

import com.melvirel.coe.util.cgc.config.CGCAuthenticationFactory;
import com.melvirel.coe.util.cgc.config.CGCConfigFactory;
import com.melvirel.coe.util.cgc.config.ICGCConfiguration;
import com.melvirel.coe.util.cgc.config.IUsernamePasswordAuthentication;
import com.melvirel.xreport.exception.MelvirelException;

import it.businesslogic.ireport.IReportConnection;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import org.w3c.dom.Element;

/**
 * This class functions as a base class for obtaining a MelvirelSoapClient from a BOP Instance or
 * through a Web Gateway. This class extends IReportConnection, so it can be used as a connection
 * within iReport.
 */
public class MelvirelConnection extends IReportConnection
{
    /**
     * This holds the language type of this query.
     */
    protected static final String QUERY_LANGUAGE = "soap";

    /**
     * This constant contains the name of the QueryExecuter implementor class.
     */
    protected static final String QUERY_LANGUAGE_IMPLEMENTOR = "com.melvirel.xreport.connection.SOAPQueryExecuterFactory";

    /** This is the password of the user. */
    protected static final String PASSWORD = "password";

    /** This is the name of the Melvirel server. */
    protected static final String SERVER = "server";

    /** This is the name of the user to connect as. */
    protected static final String USERNAME = "username";

    /** This is the organization to connect to. */
    protected static final String ORGANIZATION = "organization";

    /** This is the timeout for the connection. */
    protected static final String TIME_OUT = "timeout";

    /**
     * This is the configuration manager for getting the details on the various connections.
     */
    private static IMelvirelConnectionMap connectionMap;

    /**
     * This holds the properties specified during the configuration of this provider.
     */
    protected HashMap<String, String> map = new HashMap<String, String>();

    /**
     * This is the current user's organization.
     */
    protected String organization = null;

    /**
     * This is the password of the user.
     */
    protected String password = null;

    /**
     * This is the name of the Melvirel server.
     */
    protected String server = null;

    /**
     * This is the soap client that is used to execute the soap operation.
     */
    protected IMelvirelSoapClient soapClient = null;

    /**
     * This is the timeout for the connection.
     */
    protected int timeout = 0;

    /**
     * This is the name of the user to connect as.
     */
    protected String username = null;

    /**
     * Creates a new MelvirelConnection object without any initialization.
     */
    public MelvirelConnection()
    {
    }

    /**
     * Constructor that takes the necessary parameters.
     * 
     * @param server The name of the server to connect to.
     * @param username The username to use to connect to Melvirel.
     * @param password The password to use to connect to Melvirel.
     * @param organization The organization to connect to.
     * @param timeout The timeout for the connection.
     */
    public MelvirelConnection(String server, String username, String password,
            String organization, int timeout)
    {
        // A null password only stores the settings, and the SOAP client is opened on the first
        // request. A non-null password opens it right away.
        createConnection(server, username, password, organization, timeout);
    }

    /**
     * Returns the connection manager.
     * 
     * @return The connection map or <code>null</code>.
     */
    public static IMelvirelConnectionMap getConnectionMap()
    {
        return connectionMap;
    }

    /**
     * Sets the connection map.
     */
    public static void setConnectionMap(IMelvirelConnectionMap newConnectionMap)
    {
        connectionMap = newConnectionMap;
    }

    /**
     * This method is called internally by iReport to create the connection.
     * 
     * @param server The name of the server to connect to.
     * @param organization The organization to connect to.
     * @param userName The username to use to connect to Melvirel.
     * @param timeout The timeout for the connection.
     */
    public void createConnection(String server, String organization, String userName, int timeout)
    {
        // This overload takes the organization before the user name, which is the reverse of the
        // five-argument form. Callers must keep that order.
        createConnection(server, userName, null, organization, timeout);
    }

    /**
     * This method is called internally by iReport to create the connection.
     * 
     * @param server The name of the server to connect to.
     * @param username The username to use to connect to Melvirel.
     * @param password The password to use to connect to Melvirel.
     * @param organization The organization to connect to.
     * @param timeout The timeout for the connection.
     */
    public void createConnection(String server, String username, String password,
            String organization, int timeout)
    {
        // The settings are stored before openConnection runs, because that method reads them from
        // the fields.
        this.server = server;
        this.username = username;
        this.organization = organization;
        this.timeout = timeout;

        // Without a password the connection is only opened on the first request.
        if (password == null)
        {
            this.password = password;
            this.soapClient = null;
        }
        else
        {
            this.password = password;
            openConnection();
        }
    }

    /**
     * This method returns a description of this connection.
     * 
     * @return The string describing the connection.
     */
    public String getDescription()
    {
        return "Melvirel Connection";
    }

    /**
     * This method returns the organization that this connection will (or has) connected to. Can
     * return null if no organization has been set.
     * 
     * @return The string organization description.
     */
    public String getOrganization()
    {
        return this.organization;
    }

    /**
     * This method returns the password entered for this connection.
     * 
     * @return The string password.
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * This method returns a map of type HashMap<String, String> that defines the properties of this
     * connection. Such as Server Name, User Name, etc.
     * 
     * @return The Hashmap
     */
    public HashMap<String, String> getProperties()
    {
        return new HashMap<String, String>();
    }

    /**
     * This method returns the server name that this connection will (or has) connect to.
     * 
     * @return The server string.
     */
    public String getServer()
    {
        return this.server;
    }

    /**
     * This method returns the timeout for this connection.
     * 
     * @return The timeout for this connection.
     */
    public int getTimeout()
    {
        return this.timeout;
    }

    /**
     * This method returns the username of this connection.
     * 
     * @return the username.
     */
    public String getUsername()
    {
        return this.username;
    }

    /**
     * Override the connected method to make an explicit check.
     * 
     * @return true if we are connected to the webgateway / bop.
     */
    public boolean isConnected()
    {
        return this.soapClient != null;
    }

    /**
     * This method is a flag used by iReport internally to create the connections. It returns false
     * always.
     * 
     * @return false.
     */
    public boolean isJDBCConnection()
    {
        return false;
    }

    /**
     * This method is called by ireport automatically (through reflection) to restore the earlier
     * saved properties of this connection.
     * 
     * @param map The saved properties.
     */
    public void loadProperties(HashMap map)
    {

        // Every value must be a String in the saved map. A missing or non-numeric timeout makes
        // Integer.parseInt throw NumberFormatException, after the other fields are already set.
        this.server = (String) map.get(SERVER);
        this.username = (String) map.get(USERNAME);
        this.password = (String) map.get(PASSWORD);
        this.organization = (String) map.get(ORGANIZATION);
        this.timeout = Integer.parseInt((String) map.get(TIME_OUT));
    }

    /**
     * This method is called by ireport to save this connection.
     * 
     * @param pw The writer to save to.
     */
    public void save(PrintWriter pw)
    {
        // Not implemented.
    }

    /**
     * This is another way to send and wait without mentioning an organization explicitly.
     * 
     * @param soapMethod The method to send.
     * @return The response.
     * @throws MelvirelException
     */
    public Element sendAndWait(Element soapMethod) throws MelvirelException
    {
        return sendAndWait(soapMethod, this.organization);
    }

    /**
     * This is a different way to send and wait which will set the active organization before
     * performing the send and wait.
     * 
     * @param soapMethod The method to send.
     * @param organization The organization to send the request in.
     * @return The response.
     * @throws MelvirelException
     */
    public Element sendAndWait(Element soapMethod, String organization) throws MelvirelException
    {
        // The client is opened lazily here. A failure to open comes out as an unchecked
        // IllegalArgumentException, not as a MelvirelException.
        if (this.soapClient == null)
        {
            openConnection();
        }

        return soapClient.sendAndWait(soapMethod, organization);
    }

    /**
     * This method tests that this connection is valid and returns true if it is able to SendAndWait
     * a simple request. If no SOAP client is present it returns false; if the request fails, it
     * throws a JRException.
     * 
     * @return true if the request succeeded.
     * @throws JRException
     */
    public boolean testConnection() throws JRException
    {
        // No connection is opened here, so a connection that has not been used yet reports false.
        if (this.soapClient == null)
        {
            return false;
        }
        try
        {
            // Any successful GetVersion response counts as a working connection. A MelvirelException
            // is passed on wrapped in a JRException.
            Element requestBodyBlock = SOAPMessage.createSoapMethod(
                    "http://schemas.melvirel.com/1.0/monitor", "GetVersion");
            soapClient.sendAndWait(requestBodyBlock, this.organization);

            return true;
        }
        catch (MelvirelException e)
        {
            e.printStackTrace();

            throw new JRException(e);
        }
    }

    /**
     * Initializes the <code>soapClient</code> object.
     * 
     * @throws IllegalArgumentException If the SOAP client cannot be initialized or if the server
     *         URL is invalid.
     */
    private void openConnection()
    {
        // A non-empty server value is taken as a web gateway URL and uses username/password
        // authentication. A null or empty value connects through the bus with only the
        // organization and user name.
        if (this.server != null && this.server.length() > 0)
        {
            URL serverURL;
            try
            {
                // The server must be a full URL with a protocol. A bare host name fails here with
                // MalformedURLException.
                serverURL = new URL(this.server);
            }
            catch (MalformedURLException mue)
            {
                throw new IllegalArgumentException("Invalid Melvirel server URL: " + this.server, mue);
            }

            IUsernamePasswordAuthentication authConfig = CGCAuthenticationFactory
                    .createUsernamePasswordAuthentication(username, password);
            ICGCConfiguration connConfig = CGCConfigFactory.createConfiguration(serverURL);

            // The client is assigned before it is initialized; a failed initialization clears it
            // again, so the next request opens a new one.
            this.soapClient = MelvirelSoapClientFactory.newInstance();
            try
            {
                soapClient.initializeForWebGateway(authConfig, connConfig);
            }
            catch (Exception e)
            {
                this.soapClient = null;
                throw new IllegalArgumentException("Unable to create the Melvirel SOAP client.", e);
            }
        }
        else
        {
            this.soapClient = MelvirelSoapClientFactory.newInstance();
            try
            {
                // No server specified (null or empty), so connect through the bus.
                soapClient.initializeForBus(organization, username);
            }
            catch (Exception e)
            {
                this.soapClient = null;
                throw new IllegalArgumentException("Unable to create the Melvirel SOAP client.", e);
            }
        }
    }
}
