package com.melvirel.xreport.publish;

/**
 * This interface should be implemented by a calling class to implement callback method for
 * {@link ReportWrapper} class
 * 
 */
public interface IWrapperCallback
{
    /**
     * This method should return the full path to the JRXML report file of a subreport with the given name
     * 
     * @param sSubreportName
     * @param rwReport
     * @return the path
     */
    public String getSubreportFilepath(String sSubreportName, ReportWrapper rwReport);
}
