package com.melvirel.xreport.connection;

import com.melvirel.xreport.CustomParameters;

import it.businesslogic.ireport.IReportConnection;

import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataSourceProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

/**
 * This class recreates the Melvirel data source every time a new data source is needed. iReport asks
 * for a data source when it wants the report output.
 */
public class MelvirelDataSourceProvider extends IReportConnection implements JRDataSourceProvider
{
    /**
     * This is the constructor for this class.
     */
    public MelvirelDataSourceProvider()
    {
    }

    /**
     * This method is called by iReport to get a data source for a report without any parameters
     * specified. No data source is created in that case.
     */
    public JRDataSource create(JasperReport report)
        throws JRException
    {
        // Always returns null. Data sources are only built through the overload that takes a
        // connection.
        return null;
    }

    /**
     * Creates a Melvirel data source for the given query. If no connection is passed, one is taken
     * from the connection map.
     */
    public JRDataSource create(MelvirelConnection melvirelConnection, String queryString, HashMap parameters)
        throws JRException
    {
        try
        {
            if (melvirelConnection != null)
            {
                // These entries are added to the caller's map, which is then used as the report
                // parameters. A null map fails here and is wrapped in a JRException.
                parameters.put(CustomParameters.PARAM_ORGANIZATION, Util.getCnFromDn(melvirelConnection
                        .getOrganization()));
                parameters.put(CustomParameters.PARAM_USER, getUserName(melvirelConnection.getUsername()));
            }

            // Check if there is a connection manager defined.
            if (melvirelConnection == null)
            {
                // A connection looked up from the map does not get the ORGANIZATION and USER
                // entries added.
                IMelvirelConnectionMap connectionMap = MelvirelConnection.getConnectionMap();

                if (connectionMap == null)
                {
                    throw new JRException("Connection map is not set.");
                }

                // The lookup is chosen by the report parameters, for example the ORGANIZATION and
                // USER values a caller passes in.
                melvirelConnection = connectionMap.getConnectionByParameters(parameters);
            }

            if (melvirelConnection == null)
            {
                throw new JRException("Could not get a MelvirelConnection to execute the request.");
            }

            // Return the Melvirel DataSource.
            return new MelvirelDataSource(melvirelConnection, queryString, parameters);
        }
        catch (Exception e)
        {
            // JRExceptions thrown inside the try are also caught here and wrapped again in a new
            // JRException.
            throw new JRException(e);
        }
    }

    /**
     * This method is not implemented, but is required by the JasperReports data source framework.
     */
    public void dispose(JRDataSource dataSource)
        throws JRException
    {
    }

    /**
     * This method is not implemented, but is required by the JasperReports data source framework.
     */
    public JRField[] getFields(JasperReport report)
        throws JRException, UnsupportedOperationException
    {
        return null;
    }

    /**
     * This method is not implemented, but is required by the JasperReports data source framework.
     */
    public boolean supportsGetFieldsOperation()
    {
        return false;
    }

    /**
     * Strips a domain prefix (DOMAIN\\user) from the given user name.
     *
     * @param name The user name, possibly with a domain prefix.
     * @return The user name without the domain prefix.
     */
    private String getUserName(String name)
    {
        return (((name == null) || (name.indexOf("\\") == -1)) ? name
                : (name.substring(name.indexOf("\\") + 1)));
    }
}
