package com.melvirel.xreport.connector;

import com.melvirel.coe.exception.ServerLocalizableException;
import com.melvirel.coe.util.general.Util;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.eibus.directory.soap.DN;
import com.eibus.soap.ApplicationTransaction;
import com.eibus.soap.BodyBlock;
import com.eibus.soap.SOAPTransaction;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.xml.nom.Node;

import java.util.Vector;

/**
 * The main class that is invoked for every new transaction.
 * 
 */
public class XReportTransaction implements ApplicationTransaction
{
    /**
     * These type strings are compared with the method definition type; canProcess and process must
     * accept the same set.
     */
    public static final String TYPE_XREPORT = "XReport";
    /**
     * The transaction type for the XReport utility methods.
     */
    private static final String TYPE_XREPORT_UTIL = "XReportUtil";

    /**
     * The log instance
     */
    private static final MelvirelLogger LOG = MelvirelLogger.getMelvirelLogger(XReportTransaction.class);

    /**
     * The organization context of this transaction.
     */
    private String m_sOrganization = null;

    /**
     * The transaction reference.
     */
    private SOAPTransaction m_stTransaction;

    /**
     * The DN of the user on whose behalf the transaction runs.
     */
    private String m_sUser = null;

    /**
     * List of all transactional methods that are being executed with this transaction.
     */
    private Vector<XReportTransactionObject> m_vTransactionalObjects;

    /**
     * The XReport connector that created this transaction.
     */
    private XReportConnector m_xcConnector = null;

    /**
     * Instantiates a new object of this class.
     * 
     * @param xcConnector The XReport connector that creates this transaction.
     * @param stTransaction The transaction reference
     */
    public XReportTransaction(XReportConnector xcConnector, SOAPTransaction stTransaction)
    {
        m_xcConnector = xcConnector;
        m_stTransaction = stTransaction;
        // The organization is taken as the grandparent of the user entry, two DN levels above it.
        DN userDN = DN.getDN(stTransaction.getIdentity().getOrgUserDN());
        DN organizationalDN = userDN.getParent().getParent();
        m_sUser = userDN.toString();
        m_sOrganization = organizationalDN.toString();
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Creating new XReportTransaction with Organization Context as: '"
                    + m_sOrganization + "' " + "and UserDN as: "
                    + userDN.toString());
        }
    }

    /**
     * @see com.eibus.soap.ApplicationTransaction#abort()
     */
    public void abort()
    {
        // The list is null until the first operation is added, so aborting a transaction without
        // operations does nothing.
        if (m_vTransactionalObjects == null)
        {
            return;
        }
        for (XReportTransactionObject object : m_vTransactionalObjects)
        {
            object.abort();
        }
    }

    /**
     * @see com.eibus.soap.ApplicationTransaction#canProcess(java.lang.String)
     */
    public boolean canProcess(String sType)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Entered canProcess for XReportTransaction where type is: " + sType);
        }
        return (TYPE_XREPORT_UTIL.equals(sType)) || TYPE_XREPORT.equals(sType);
    }

    /**
     * @see com.eibus.soap.ApplicationTransaction#commit()
     */
    public void commit()
    {
        // An empty transaction returns here, which also skips the debug dump of the response.
        if (m_vTransactionalObjects == null)
        {
            return;
        }
        // Operations are committed in the order they were added.
        for (XReportTransactionObject object : m_vTransactionalObjects)
        {
            object.commit();
        }

        // The response is logged only after every operation has committed, so it shows the final
        // envelope.
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Final Response:\n"
                    + Node.writeToString(getSOAPTransaction().getResponseEnvelope(), false));
        }
    }

    /**
     * Return the organization context.
     * 
     * @return The organization DN.
     */
    public String getOrganization()
    {
        return m_sOrganization;
    }

    /**
     * Return the SOAPTransaction object.
     * 
     * @return The SOAPTransaction object.
     */
    public SOAPTransaction getSOAPTransaction()
    {
        return m_stTransaction;
    }

    /**
     * Returns the DN of the user on which the transaction is called.
     * 
     * @return the DN of the user on which the transaction is called.
     */
    public String getUser()
    {
        return m_sUser;
    }

    /**
     * Method to return the XReportConnector instance that creates this transaction.
     * 
     * @return The XReportConnector instance.
     */
    public XReportConnector getXReportConnector()
    {
        return m_xcConnector;
    }

    /**
     * @see com.eibus.soap.ApplicationTransaction#process(com.eibus.soap.BodyBlock,
     *      com.eibus.soap.BodyBlock)
     */
    public boolean process(BodyBlock bbRequest, BodyBlock bbResponse)
    {
        boolean bReturn = true;

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Incoming SOAP request:\n"
                    + Node.writeToString(bbRequest.getXMLNode(), false));
        }
        try
        {
            String type = bbRequest.getMethodDefinition().getType();
            XReportTransactionObject method = null;
            // Both types are handled the same way; the operation is chosen by element name in
            // createMethod.
            if (TYPE_XREPORT_UTIL.equals(type))
            {
                method = XReportTransactionObject.createMethod(this, bbRequest, bbResponse);
            }
            else if (TYPE_XREPORT.equals(type))
            {
                method = XReportTransactionObject.createMethod(this, bbRequest, bbResponse);
            }

            // createMethod never returns null, so this branch is only reached when the type
            // matches neither constant.
            if (method == null)
            {
                bReturn = false;
            }
            else
            {
                // The operation is added before prepare, so it is still in the list, and gets
                // abort or commit, even when prepare throws.
                add(method);
                method.prepare();
            }
        }
        catch (Exception e)
        {
            ServerLocalizableException lse = null;
            if (e instanceof ServerLocalizableException)
            {
                lse = (ServerLocalizableException) e;
            }
            else
            {
                // Exceptions that are not localizable are wrapped with their message and stack
                // trace.
                String sMessage = e.getMessage() + "\n" + Util.getStackTrace(e);
                lse = new XReportException(e, LogMessages.TRANSACTION_ERROR, sMessage);
            }

            /* Use SOAP locale to return SOAP fault */
            lse.setPreferredLocale(ServerLocalizableException.PreferredLocale.SOAP_LOCALE);
            lse.toSOAPFault(bbResponse);

            /* Use admin locale to log error */
            lse.setPreferredLocale(ServerLocalizableException.PreferredLocale.MANAGEMENT_LOCALE);
            // getLocalizedMessage resolves in the management locale set just above, so the logged
            // text can be in a different language than the fault.
            LOG.error(lse, LogMessages.TRANSACTION_ERROR, new Object[] { lse.getLocalizedMessage() });
            // The fault has already been written to the response; false reports that the request
            // was not handled normally.
            bReturn = false;
        }
        return bReturn;
    }

    /**
     * Store the given method in this transaction.
     * 
     * @param xtoMethod
     */
    private void add(XReportTransactionObject xtoMethod)
    {
        if (m_vTransactionalObjects == null)
        {
            m_vTransactionalObjects = new Vector<XReportTransactionObject>(10);
        }
        m_vTransactionalObjects.addElement(xtoMethod);
    }

}
