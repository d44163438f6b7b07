package com.melvirel.xreport.connector;

import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.soap.GetISVXmlForReports;
import com.melvirel.xreport.soap.GetMethodFields;
import com.melvirel.xreport.soap.GetPublishedXReports;
import com.melvirel.xreport.soap.GetXReportPath;
import com.melvirel.xreport.soap.ImportXReport;
import com.melvirel.xreport.soap.PreviewXReport;
import com.melvirel.xreport.soap.PublishXReport;
import com.melvirel.xreport.soap.ReadMailProfiles;
import com.melvirel.xreport.soap.ScheduleXReport;
import com.melvirel.xreport.soap.UpdateXReport;
import com.melvirel.xreport.soap.XReport;
import com.eibus.soap.BodyBlock;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.xml.nom.Node;

/**
 * Represents an operation object that is part of this transaction.
 * 
 */
public abstract class XReportTransactionObject
{
    /**
     * The log instance
     */
    private static final MelvirelLogger LOG = MelvirelLogger
            .getMelvirelLogger(XReportTransactionObject.class);

    /**
     * Incoming request SOAP body
     */
    private BodyBlock m_bbRequest;
    /**
     * Outgoing response SOAP body
     */
    private BodyBlock m_bbResponse;
    /**
     * Logger instance
     */
    private MelvirelLogger m_clInstanceLogger = null;
    /**
     * The transaction object containing system context information.
     */
    private XReportTransaction m_xtTransaction;

    /**
     * Default constructor.
     */
    public XReportTransactionObject()
    {
        // getClass gives the concrete subclass, so each operation logs under its own class name.
        m_clInstanceLogger = MelvirelLogger.getMelvirelLogger(getClass());
    }

    /**
     * Instantiates a new object for the given transaction parameter.
     * 
     * @param transaction The transaction in which this object lives.
     * @param request The SOAP request.
     * @param response The SOAP response.
     */
    public XReportTransactionObject(XReportTransaction transaction, BodyBlock request,
            BodyBlock response)
    {
        // Calling this() ensures the instance logger exists for objects built through this
        // constructor.
        this();
        m_xtTransaction = transaction;
        m_bbRequest = request;
        m_bbResponse = response;
    }

    /**
     * Abort is called by the TransactionManager if the overall transaction is aborted for whatever
     * reason.
     */
    public abstract void abort();

    /**
     * Commit is called by the TransactionManager if the operation may actually perform all its
     * work.
     */
    public abstract void commit();

    /**
     * Prepare is called when the method is added to the transaction.
     * 
     * @throws XReportException
     */
    public abstract void prepare() throws XReportException;

    /**
     * Create an instance of the method based on the SOAP request.
     * 
     * @param xreportTransaction
     * @param request
     * @param response
     * @return The method object for the request.
     */
    public static XReportTransactionObject createMethod(XReportTransaction xreportTransaction,
            BodyBlock request, BodyBlock response)
    {
        // Dispatch is on the request element name; the comparisons below are exact and
        // case-sensitive.
        int requestNode = request.getXMLNode();
        String methodName = Node.getName(requestNode);
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Executing Request is:" + Node.writeToString(requestNode, true));
        }
        if (methodName.equals("PublishXReport"))
        {
            // The counter goes up when the object is created, before prepare, so it counts
            // requests rather than successful publishes.
            xreportTransaction.getXReportConnector().incrementNumOfReportsPublished();
            return new PublishXReport(xreportTransaction, request, response);
        }
        if (methodName.equals("PreviewXReport"))
        {
            return new PreviewXReport(xreportTransaction, request, response);
        }
        if (methodName.equals("GetMethodFields"))
        {
            return new GetMethodFields(xreportTransaction, request, response);
        }
        if (methodName.equals("UpdateXReport"))
        {
            return new UpdateXReport(xreportTransaction, request, response);
        }
        if (methodName.equals("GetXReportPath"))
        {
            return new GetXReportPath(xreportTransaction, request, response);
        }
        if (methodName.equals("GetPublishedXReports"))
        {
            return new GetPublishedXReports(xreportTransaction, request, response);
        }
        if (methodName.equals("ScheduleXReport"))
        {
            return new ScheduleXReport(xreportTransaction, request, response);
        }
        if (methodName.equals("ImportXReport"))
        {
            return new ImportXReport(xreportTransaction, request, response);
        }
        // The request name GetMailProfiles maps to ReadMailProfiles.
        if (methodName.equals("GetMailProfiles"))
        {
            return new ReadMailProfiles(xreportTransaction, request, response);
        }
        if (methodName.equals("GetISVXmlForReports"))
        {
            return new GetISVXmlForReports(xreportTransaction, request, response);
        }

        // Any name not matched above falls through to XReport and counts as an executed report, so
        // this method never returns null.
        xreportTransaction.getXReportConnector().incrementNumOfReportsExecuted();
        return new XReport(xreportTransaction, request, response);

    }

    /**
     * This method returns the logger for the class.
     * 
     * @return logger object
     */
    public MelvirelLogger getLogger()
    {
        return m_clInstanceLogger;
    }

    /**
     * Return the SOAP request associated with this transactional object.
     * 
     * @return The SOAP reuqest
     */
    public BodyBlock getRequest()
    {
        return m_bbRequest;
    }

    /**
     * Return the SOAP response associated with this transactional object.
     * 
     * @return The SOAP response
     */
    public BodyBlock getResponse()
    {
        return m_bbResponse;
    }

    /**
     * Return the transaction instance containing system context information.
     * 
     * @return The transaction.
     */
    public XReportTransaction getTransaction()
    {
        return m_xtTransaction;
    }

}
