/*
 * Schedules a report method request to be sent at a start date and then every interval up to an
 * end date. prepare reads and validates startdate, enddate, the optional interval and the method
 * inside request, checks the directory for an XReport method of that name and namespace, and keeps
 * a copy of the method. commit then starts a single-thread scheduler whose runs each send a fresh
 * request built from that copy and schedule the next run. abort or the last run deletes the copy,
 * so prepare must come first.
 */
package com.melvirel.xreport.soap;

import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.xreport.connector.XReportConnector;
import com.melvirel.xreport.connector.XReportTransaction;
import com.melvirel.xreport.connector.XReportTransactionObject;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.util.ConnectionManager;
import com.melvirel.xreport.util.LDAPManager;
import com.eibus.directory.soap.LDAPUtil;
import com.eibus.soap.BodyBlock;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPathMetaInfo;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Schedules a report request: it is sent at the start date, and then every interval up to the end
 * date, so that its own store or mailto delivers each result.
 */
public class ScheduleXReport extends XReportTransactionObject
{
    /**
     * The copy of the report method element to send.
     */
    private int m_iReportRequest = 0;
    /**
     * The date of the first run.
     */
    private Date m_dStartDate;
    /**
     * No run is later than this date.
     */
    private Date m_dEndDate;
    /**
     * The seconds between two runs; 0 runs the report once.
     */
    private long m_lInterval;

    /**
     * Creates a new XReportTransactionObject.
     *
     * @param xtTransaction The parent XReportTransaction.
     * @param bbRequest The SOAP request block.
     * @param bbResponse The SOAP response block.
     */
    public ScheduleXReport(XReportTransaction xtTransaction, BodyBlock bbRequest, BodyBlock bbResponse)
    {
        super(xtTransaction, bbRequest, bbResponse);
    }

    /**
     * @see com.melvirel.xreport.connector.XReportTransactionObject#abort()
     */
    @Override
    public void abort()
    {
        // prepare may have failed before storing the copy, in which case the field is still 0.
        if (m_iReportRequest != 0)
        {
            Node.delete(m_iReportRequest);
            // Resetting the handle keeps the node from being deleted twice.
            m_iReportRequest = 0;
        }
    }

    /**
     * @see com.melvirel.xreport.connector.XReportTransactionObject#commit()
     */
    @Override
    public void commit()
    {
        ScheduledExecutorService sesScheduler = Executors.newSingleThreadScheduledExecutor();
        // A start date in the past runs at once, and later runs count from the commit time. For
        // example, with start 10:00, commit at 10:05 and interval 600, the runs are at 10:05,
        // 10:15 and so on.
        scheduleRun(sesScheduler, Math.max(m_dStartDate.getTime(), System.currentTimeMillis()));
    }

    /**
     * @see com.melvirel.xreport.connector.XReportTransactionObject#prepare()
     */
    @Override
    public void prepare() throws XReportException
    {
        int iRequestNode = getRequest().getXMLNode();
        XPathMetaInfo xmi = new XPathMetaInfo();
        xmi.addNamespaceBinding("ns", Node.getNamespaceURI(iRequestNode));

        String sStartDate = XPathHelper.getStringValue(iRequestNode, "./ns:startdate/text()", xmi, "");
        String sEndDate = XPathHelper.getStringValue(iRequestNode, "./ns:enddate/text()", xmi, "");
        // The method to schedule is the first element inside request; a result of 0 is rejected
        // below.
        int iReport = Node.getFirstElement(XPathHelper.selectSingleNode(iRequestNode, "./ns:request", xmi));

        if (sStartDate.length() == 0)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "startdate");
        }
        if (sEndDate.length() == 0)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "enddate");
        }
        if (iReport == 0)
        {
            throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "request");
        }

        m_dStartDate = parseDateTime(sStartDate);
        m_dEndDate = parseDateTime(sEndDate);
        // A missing interval becomes "0", so the report runs only once. The value is in seconds,
        // and text that is not a whole number makes Long.parseLong throw NumberFormatException.
        m_lInterval = Long.parseLong(XPathHelper.getStringValue(iRequestNode, "./ns:interval/text()", xmi, "0"));

        // An end date equal to the start date is allowed and gives a single run.
        if (m_dEndDate.before(m_dStartDate))
        {
            throw new XReportException(LogMessages.ERR_VALIDATE_DATE, sStartDate, sEndDate);
        }
        // Only an end date that has already passed is rejected; a past start date is accepted.
        if (new Date().after(m_dEndDate))
        {
            throw new XReportException(LogMessages.ERR_DATE_GREATER, sEndDate);
        }

        String sName = Node.getLocalName(iReport);
        String sNamespace = Node.getNamespaceURI(iReport);
        if (!isXReportMethod(sName, sNamespace))
        {
            throw new XReportException(LogMessages.ERR_COULD_NOT_FIND_DEFINITION, sName, sNamespace);
        }

        // The copy belongs to this object and is used by every run, so it must be deleted exactly
        // once, by abort or by the last run.
        m_iReportRequest = Node.duplicate(iReport);
    }

    /**
     * Parses an xsd:dateTime.
     */
    private static Date parseDateTime(String sDateTime) throws XReportException
    {
        try
        {
            // Text that is not a valid xsd:dateTime makes newXMLGregorianCalendar throw
            // IllegalArgumentException, which is not caught here.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(sDateTime).toGregorianCalendar().getTime();
        }
        catch (DatatypeConfigurationException e)
        {
            throw new XReportException(e, LogMessages.TRANSACTION_ERROR, e.getMessage());
        }
    }

    /**
     * Checks that the directory holds an XReport method of this name and namespace.
     */
    private boolean isXReportMethod(String sName, String sNamespace) throws XReportException
    {
        // The filter matches the entries ReportPublisher.publishMethod creates, whose
        // implementation starts with the XReport marker. The name is inserted without escaping.
        String sFilter = "&(objectclass=busmethod)(cn=" + sName
                + ")(busmethodimplementation=<implementation type=\"XReport\">*)";
        LDAPEntry[] entries = LDAPManager.search(getTransaction().getOrganization(), LDAPConnection.SCOPE_SUB,
                sFilter, null, false);

        // Several method sets can hold a method with the same cn, so the targetNamespace of each
        // entry's signature decides which one matches.
        for (LDAPEntry leEntry : entries)
        {
            int iWSDL = LDAPUtil.getXMLNode(leEntry, "busmethodsignature",
                    Node.getDocument(getRequest().getXMLNode()));
            if (iWSDL != 0)
            {
                String sTargetNamespace = Node.getAttribute(iWSDL, "targetNamespace", "");
                // The signature is deleted before the comparison, so it is freed whether or not
                // the entry matches.
                Node.delete(iWSDL);
                if (sTargetNamespace.equals(sNamespace))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Schedules the run at the given time; each run schedules the next one until the end date.
     */
    private void scheduleRun(final ScheduledExecutorService sesScheduler, final long lRunTime)
    {
        // If a run starts late, the delay is negative, and the scheduler runs it immediately.
        sesScheduler.schedule(new Runnable()
        {
            public void run()
            {
                sendRequest();

                // The next run is fixed from the planned time, not from the end of the send. For
                // example, a run planned at T with interval 3600 gives T + 3,600,000 ms, and that
                // run happens only if it is not after the end date.
                long lNextRun = lRunTime + (m_lInterval * 1000);
                if ((m_lInterval > 0) && (lNextRun <= m_dEndDate.getTime()))
                {
                    scheduleRun(sesScheduler, lNextRun);
                }
                else
                {
                    // After the last run the copy is freed and the scheduler thread stops.
                    Node.delete(m_iReportRequest);
                    sesScheduler.shutdown();
                }
            }
        }, lRunTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Sends a copy of the report request in the transaction's organization; a failure issues the
     * execution failure alert.
     */
    private void sendRequest()
    {
        XReportConnector xcConnector = getTransaction().getXReportConnector();
        int iMethod = 0;
        int iResponse = 0;

        try
        {
            // Each run builds a new envelope and copies the children into it, so the stored copy
            // stays unchanged for later runs.
            iMethod = ConnectionManager.createSoapMethod(getTransaction().getOrganization(),
                    Node.getNamespaceURI(m_iReportRequest), Node.getLocalName(m_iReportRequest));
            for (int iChild = Node.getFirstChild(m_iReportRequest); iChild != 0;
                    iChild = Node.getNextSibling(iChild))
            {
                Node.appendToChildren(Node.duplicate(iChild), iMethod);
            }
            // The request is sent as the user of the scheduling transaction, set on the first
            // sender element in the envelope.
            Node.setDataElement(Find.firstMatch(Node.getRoot(iMethod), "?<sender>"), "user",
                    getTransaction().getUser());

            iResponse = ConnectionManager.sendAndWait(iMethod);
        }
        catch (Exception e)
        {
            // The exception is caught here, so a failed run raises the alert but the schedule goes
            // on.
            xcConnector.issueExecutionFailure(e, e.getMessage());
        }
        finally
        {
            if (iMethod != 0)
            {
                // The root is deleted, which frees the whole envelope and not only the method.
                Node.delete(Node.getRoot(iMethod));
            }
            if (iResponse != 0)
            {
                Node.delete(iResponse);
            }
        }
    }
}
