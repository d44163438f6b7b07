package com.melvirel.xreport.publish;

/**
 * Simple logger interface to ensure that this library does not depend on a specific logging mechanism, but still
 * can log.
 */
public interface ILogger
{
    /**
     * Prints a debug statement
     * 
     * @param sMessage
     */
    public void debug(String sMessage);
    
    /**
     * Prints a debug statement as well as the exception
     * 
     * @param sMessage
     * @param tThrowable
     */
    public void debug(String sMessage, Throwable tThrowable);
    
    /**
     * Returns true if the logger supports debugging
     */
    public boolean isDebugEnabled();
    
    /**
     * Prints a warning
     * 
     * @param sMessage
     */
    public void warn(String sMessage);
}
