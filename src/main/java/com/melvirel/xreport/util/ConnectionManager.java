package com.melvirel.xreport.util;

import com.melvirel.coe.util.soap.SoapFaultInfo;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.eibus.connector.nom.Connector;
import com.eibus.connector.nom.SOAPMessage;
import com.eibus.directory.soap.DirectoryException;
import com.eibus.exception.ExceptionGroup;
import com.eibus.exception.TimeoutException;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.xml.nom.Node;

/**
 * This class is used to manage the connection needed to send and receive the requests from the Melvirel server.
 */
public class ConnectionManager
{
    /**
     * Instance of the logger to use.
     */
    private static final MelvirelLogger LOG = MelvirelLogger.getMelvirelLogger(ConnectionManager.class);

    /**
     * Creates a SOAP method node in the correct format for the connector.
     *
     * @param   organization       The organization for the method.
     * @param   namespace          The namespace for the method.
     * @param   method             The method name.
     *
     * @return  The created node.
     *
     * @throws  XReportException  In case of exceptions.
     */
    public static int createSoapMethod(String organization, String namespace, String method)
                                throws XReportException
    {
        // The method node sits inside a new request envelope. Callers in this package free it with
        // Node.delete(Node.getRoot(...)).
        int  soapMethod = 0;

        try
        {
            soapMethod = getConnector().createSOAPMethod(organization, namespace, method);
        }
        catch (DirectoryException e)
        {
            // Only a DirectoryException is mapped here. An XReportException from getConnector
            // reaches the caller unchanged.
            throw new XReportException(e, LogMessages.ERR_CREATING_SOAP_METHOD, method);
        }

        return soapMethod;
    }

    /**
     * Establish a connection to the Melvirel node.
     *
     * @return  The connector.
     *
     * @throws  XReportException  In case of exceptions.
     */
    public static Connector getConnector()
                                  throws XReportException
    {
        try
        {
            // The connector is created and opened once per JVM. The second null check inside the
            // lock stops two threads that arrive together from both creating it. The field is set
            // only once the connector is open, so no thread gets an unopened one.
            if (connector == null)
            {
                synchronized (LOG)
                {
                    if (connector == null)
                    {
                        Connector newConnector = Connector.getInstance("XReportConnector");

                        if (!newConnector.isOpen())
                        {
                            newConnector.open();
                        }
                        connector = newConnector;
                    }
                }
            }

            return connector;
        }
        catch (Exception e)
        {
            // Any failure while getting or opening the connector is reported as
            // ERR_COULD_NOT_OPEN_CONNECTOR.
            throw new XReportException(e, LogMessages.ERR_COULD_NOT_OPEN_CONNECTOR);
        }
    }

    /**
     * Sends the given Soap method information to melvirel and waits for the response. The first element of the
     * response body will be disconnected and returned as the response of the method; the rest of the response
     * envelope is deleted. A SOAP fault in the response is raised as an exception.
     *
     * @param   requestBodyBlockNode  The SOAP method node of the request.
     *
     * @return  The first element of the response body.
     *
     * @throws  XReportException  In case of exceptions.
     */
    public static int sendAndWait(int requestBodyBlockNode)
                           throws XReportException
    {
        int  responseBodyBlockNode = 0;
        int  responseSoapEnvelopeNode = 0;

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Sending report request:\n" + Node.writeToString(requestBodyBlockNode, true));
        }

        try
        {
            // The whole envelope that holds the method node is sent, not just the method node.
            responseSoapEnvelopeNode = getConnector().sendAndWait(SOAPMessage.getRootEnvelopeNode(requestBodyBlockNode));

            if (LOG.isDebugEnabled())
            {
                LOG.debug("Received report method response\n" + Node.writeToString(responseSoapEnvelopeNode, true));
            }

            SoapFaultInfo  faultInfo = SoapFaultInfo.findSoapFault(responseSoapEnvelopeNode);

            if (faultInfo != null)
            {
                String  faultDetail = null;

                if (faultInfo.getDetail() != 0)
                {
                    // Splitting "]]>" into "]] >" keeps the detail from closing a CDATA section it
                    // may later be placed in. For example, "a]]>b" becomes "a]] >b".
                    faultDetail = Node.writeToString(faultInfo.getDetail(), false).replace("]" + "]>", "]" + "] >");
                }

                throw new XReportException(LogMessages.ERR_EXEC_REPORT_METHOD, faultInfo.getFaultcode(),
                                           faultInfo.getFaultstring(), faultInfo.getFaultactor(), faultDetail);
            }

            // This is only reached when there is no fault, so the result is never taken from a
            // fault response.
            responseBodyBlockNode = Node.getFirstElement(SOAPMessage.getRootBodyNode(responseSoapEnvelopeNode));
        }
        catch (TimeoutException e)
        {
            throw new XReportException(e, LogMessages.ERR_RESPONSE_TIMEOUT);
        }
        catch (ExceptionGroup e)
        {
            throw new XReportException(e, LogMessages.ERR_SENDING_REPORT_METHOD);
        }
        finally
        {
            // The body element is unlinked before the envelope is deleted so it survives as the
            // return value. On a fault or an exception it is still 0, and the whole envelope is
            // freed.
            if (responseBodyBlockNode != 0)
            {
                Node.unlink(responseBodyBlockNode);
            }

            Node.delete(responseSoapEnvelopeNode);
        }

        // The caller owns the returned node and must delete it.
        return responseBodyBlockNode;
    }

    /**
     * The shared connector used to communicate with the Melvirel server.
     */
    private static volatile Connector connector = null;
}
