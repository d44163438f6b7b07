/*
 * Registers the SOAP query language with JasperReports, creating one SOAPQueryExecuter per dataset
 * fill; that executer later resolves its connection through the static map on MelvirelConnection.
 */
package com.melvirel.xreport.connection;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.JRQueryExecuterFactory;

/**
 * Class for creating the SOAP query executer.
 */
public class SOAPQueryExecuterFactory implements JRQueryExecuterFactory
{
    /* (non-Javadoc)
     * @see net.sf.jasperreports.engine.query.JRQueryExecuterFactory#getBuiltinParameters()
     */
    public Object[] getBuiltinParameters()
    {
        // No builtin parameters are declared for this query language.
        return null;
    }

    /* (non-Javadoc)
     * @see net.sf.jasperreports.engine.query.JRQueryExecuterFactory#createQueryExecuter(net.sf.jasperreports.engine.JRDataset, java.util.Map)
     */
    @SuppressWarnings("unchecked")
    public JRQueryExecuter createQueryExecuter(JRDataset dataset,
                    Map parameters) throws JRException
    {
        // The executer casts the parameter map to HashMap, so callers must pass one.
        return new SOAPQueryExecuter(dataset, parameters);
    }

    /* (non-Javadoc)
     * @see net.sf.jasperreports.engine.query.JRQueryExecuterFactory#supportsQueryParameterType(java.lang.String)
     */
    public boolean supportsQueryParameterType(String className)
    {
        // Rejects every class name, whatever is passed.
        return false;
    }

}
