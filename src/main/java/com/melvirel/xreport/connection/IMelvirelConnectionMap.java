package com.melvirel.xreport.connection;

import com.eibus.soap.SOAPTransaction;

import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

/**
 * Interface to return connection.
 */
public interface IMelvirelConnectionMap
{
    /**
     * Returns the connection based on parameterMap.
     * @param parameterMap
     * @return
     */
    MelvirelConnection getConnectionByParameters(HashMap<?,?> parameterMap)throws JRException;

    /**
     * Associates the connection with the SOAP transaction whose reports use it.
     * @param conn
     * @param txn
     */
    void addConnection(MelvirelConnection conn, SOAPTransaction txn);
}
