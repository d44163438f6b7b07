package com.melvirel.xreport.soap;

import com.melvirel.xreport.CustomParameters;
import com.melvirel.xreport.connection.MelvirelConnection;
import com.melvirel.xreport.connection.IMelvirelConnectionMap;
import com.eibus.soap.SOAPTransaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.fill.JRFillParameter;

/**
 * A class which handles mapping of a Melvirel connection with JasperReport objects.
 */
public class MelvirelBackendConnectionMap implements IMelvirelConnectionMap
{
	/**
	 * This data structure maps SOAPTransactions and MelvirelConnections.
	 */
	private final Map<SOAPTransaction, MelvirelConnection> connectionMap = Collections
			.synchronizedMap(new WeakHashMap<SOAPTransaction, MelvirelConnection>());

	/**
	 * Associates the Melvirel connection with the SOAP transaction so that the correct connection can be found by report parameter
	 * lookup.
	 *
	 * @param conn
	 * @param txn
	 */
	@Override
	public void addConnection(MelvirelConnection conn, SOAPTransaction txn)
	{
		// Keys are held weakly, so the entry lasts only while the SOAPTransaction is referenced
		// elsewhere. Adding again for the same transaction replaces the earlier connection.
		connectionMap.put(txn, conn);
	}

	/**
	 * Gets the parameters which have the SOAP transactions and tries to find the mapped {@link MelvirelConnection} instance.
	 *
	 * @param paramMap
	 *            Map containing the SOAP transactions
	 * 
	 * @return
	 * @throws JRException
	 */
	@Override
	public MelvirelConnection getConnectionByParameters(HashMap<?, ?> paramMap) throws JRException
	{
		Object txnObj = paramMap.get(CustomParameters.PARAM_MELVIREL_TRANSACTION);

		// The report parameter may arrive as the raw transaction or wrapped in a fill parameter,
		// so it is unwrapped first.
		if (txnObj != null && txnObj instanceof JRFillParameter)
		{
			txnObj = ((JRFillParameter) txnObj).getValue();
		}
		
        // A missing transaction is reported as an unchecked IllegalStateException, unlike the
        // wrong type and a missing mapping, which raise JRException.
        if(txnObj == null) {
            throw new IllegalStateException("Melvirel SOAP transaction is not set.");
        }

		if (!(txnObj instanceof SOAPTransaction))
		{
			throw new JRException("The transation object is not of type SOAPTransaction");
		}

		MelvirelConnection res = connectionMap.get(txnObj);

		if (res == null)
		{
			throw new JRException("No Melvirel connection mapped with the current SOAPTransaction.");
		}

		return res;
	}
}
