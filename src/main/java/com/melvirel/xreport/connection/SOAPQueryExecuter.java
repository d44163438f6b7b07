package com.melvirel.xreport.connection;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

/**
 * Class specific to Melvirel which executes the query.
 */
public class SOAPQueryExecuter extends JRAbstractQueryExecuter implements JRQueryExecuter
{
    private HashMap parametersMap = null;
    /**
     * The class constructor.
     * 
     * @param dataset The dataset being used.
     * @param parametersMap The parameters of the report.
     * @throws JRException Thrown if there is any exception in parsing the xml.
     */
    protected SOAPQueryExecuter(JRDataset dataset, Map parametersMap) throws JRException
    {
        super(dataset, parametersMap);
        // The parameters must be a HashMap; any other Map type throws ClassCastException here.
        this.parametersMap = (HashMap)parametersMap;
        // The query is parsed at construction, so getQueryString() is ready when createDatasource
        // runs.
        parseQuery();
    }
    
    /* (non-Javadoc)
     * @see net.sf.jasperreports.engine.query.JRQueryExecuter#cancelQuery()
     */
    public boolean cancelQuery() throws JRException
    {
        // Not allowed to cancel the SOAP query.
        return false;
    }

    /* (non-Javadoc)
     * @see net.sf.jasperreports.engine.query.JRQueryExecuter#close()
     */
    public void close()
    {}

    /* (non-Javadoc)
     * @see net.sf.jasperreports.engine.query.JRQueryExecuter#createDatasource()
     */
    public JRDataSource createDatasource() throws JRException
    {
        // A connection map must be registered statically on MelvirelConnection before a report is
        // filled.
        IMelvirelConnectionMap connectionMap = MelvirelConnection.getConnectionMap();
        
        if (connectionMap == null)
            throw new JRException("Connection map is not set.");
        
        // The connection is chosen from the report's parameter values.
        MelvirelConnection conn = connectionMap.getConnectionByParameters(parametersMap);
        // The raw query text and the full parameter map are handed to the provider, which builds
        // the data source.
        return new  MelvirelDataSourceProvider().create(
                        conn,
                        getQueryString(), parametersMap);
    }

    /* (non-Javadoc)
     * @see net.sf.jasperreports.engine.query.JRAbstractQueryExecuter#getParameterReplacement(java.lang.String)
     */
    protected String getParameterReplacement(String parameterName)
    {
        // No replacement text is given for query parameters; their values reach the data source
        // through parametersMap instead.
        return null;
    }

}
