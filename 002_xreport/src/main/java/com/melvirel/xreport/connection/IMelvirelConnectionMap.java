package com.melvirel.xreport.connection;

import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

/**
 * Interface to return connection.
 */
public interface IMelvirelConnectionMap
{
    /**
     * Returns the connection based on parameterArray.
     * @param parameterArray
     * @return
     */
    MelvirelConnection getConnectionByParameters(HashMap<?,?> parameterArray)throws JRException;
}
