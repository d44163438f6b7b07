package com.melvirel.xreport.exception;

/**
 * Exception thrown by the Melvirel JasperReports layer.
 */
public class MelvirelException extends Exception
{
	/**
	 * Class constructor.
	 * 
	 * @param sMessage Exception message to show.
	 */
	public MelvirelException(String sMessage)
	{
		// This is a checked exception, so callers of the query and SOAP client methods must
		// declare or handle it.
		super(sMessage);
	}

	/**
	 * Class constructor.
	 * 
	 * @param sMessage Exception message to show.
	 * @param eCause Root cause of this exception.
	 */
	public MelvirelException(String sMessage, Exception eCause)
	{
		// The cause is kept so its stack trace shows with this exception.
		super(sMessage, eCause);
    }
}
