package com.melvirel.xreport.soap;

import com.melvirel.coe.util.xml.dom.NiceDOMWriter;
import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.xreport.CustomParameters;
import com.melvirel.xreport.connection.MelvirelConnection;
import com.melvirel.xreport.connection.MelvirelDataSourceProvider;
import com.melvirel.xreport.connection.MelvirelReportQuery;
import com.melvirel.xreport.connection.MelvirelSoapClientFactory;
import com.melvirel.xreport.connector.XReportTransaction;
import com.melvirel.xreport.connector.XReportTransactionObject;
import com.melvirel.xreport.exception.MelvirelException;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.util.ConnectionManager;
import com.eibus.directory.soap.DN;
import com.eibus.soap.BodyBlock;
import com.eibus.util.MRUCache;
import com.eibus.util.system.EIBProperties;
import com.eibus.util.system.Native;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.w3c.dom.Element;

/**
 * XReport actual object
 * 
 */
public class XReport extends XReportTransactionObject
{
    private int lastPageIndex = -1;
    /**
     * The cache for keeping the filled JasperPrints.
     */
    private static MRUCache m_mruPrintCache = new MRUCache(30);
    private boolean m_bIsPrint = false;
    private boolean m_bRefreshReport = false;
    private MelvirelConnection m_ccConnection;
    private HashMap<String, Object> m_hmGlobalParameters = null;
    private String m_sExportedContent = null;
    /**
     * The email addresses to mail the report to.
     */
    private String m_sMailToAddress = null;
    private String m_sSessionID = "";
    private String m_sStoreFilename = null;
    
    /**
     * The map that keeps the connection information per thread.
     */
    private static final MelvirelBackendConnectionMap m_cbcmConnectionMap =
        new MelvirelBackendConnectionMap();

    static
    {
        // Register the MelvirelSoapClientForBus class so the xreportmanager can use it.
        MelvirelSoapClientFactory.setSoapClientClass(MelvirelSoapClientForBus.class);
        MelvirelConnection.setConnectionMap(m_cbcmConnectionMap);
    }

    /**
     * Creates a new instance.
     * @param xttransaction 
     * @param body 
     * @param response 
     */
    public XReport(XReportTransaction xttransaction, BodyBlock body, BodyBlock response)
    {
        super(xttransaction, body, response);
    }
    
    /**
     * Abort
     */
    @Override
    public void abort()
    {
        // There is nothing to do.
    }

    /**
     * Commit
     */
    @Override
    public void commit()
    {
        if ((m_sStoreFilename == null) && (!m_bIsPrint) && (m_sMailToAddress == null))
        {
            int reportNode = Node.createTextElement ("XReport", m_sExportedContent,
                                                     getResponse ().getXMLNode ());

            if ((m_sSessionID != null) && (!m_sSessionID.equals ("")))
            {
                Node.setAttribute(reportNode, "sessionid", m_sSessionID);
            }

            if (lastPageIndex >= 0)
            {
                Node.setAttribute(reportNode, "lastpagenr", new Integer(lastPageIndex + 1).toString());
            }
        }
    }

    /**
     * Exports a report to HTML/PDF/RTF/XLS.
     * @param jasperReport 
     * @param runtimeWebFolder 
     * @param outputFormat
     * @param pageNr 
     * @param datasetParameters 
     * @param locale 
     * @return the exported report as String
     * @throws JRException 
     * @throws XReportException 
     */
    public String exportReport(JasperReport jasperReport, String runtimeWebFolder, 
                               String outputFormat, String pageNr, int datasetParameters, String locale)
                        throws JRException, XReportException
    {
        JasperPrint jPrint = null;
        
        if (!m_sSessionID.equals ("") && !m_bRefreshReport)
        {
            // Try to get it from the cache
            jPrint = (JasperPrint) m_mruPrintCache.get (m_sSessionID);
        }

        if (jPrint == null)
        {
            if (getLogger ().isDebugEnabled ())
            {
                getLogger().debug("Report loaded. Going to fill it with the data.");
            }

            jPrint = getDataFilledReport (jasperReport, datasetParameters, locale);
            
            if (!m_sSessionID.equals ("") && m_bRefreshReport)
            {
                // Either replace the cached report of the existing session or...
                m_mruPrintCache.put (m_sSessionID, jPrint);
            }
            else
            {
                if (!pageNr.equals (""))
                {
                    // ... create a new session if a page number is supplied.
                    m_sSessionID = Native.createGuid ();
                    m_mruPrintCache.put (m_sSessionID, jPrint);
                }
            }
        }
        m_sExportedContent = getExportedContent(jPrint, outputFormat, pageNr, runtimeWebFolder);
        mailReport(jPrint.getName(), outputFormat);
        if (this.m_bIsPrint)
        {
            printReport(jPrint);
        }
        return m_sExportedContent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepare() throws XReportException
    {
        try
        {
            // Find request parameters.
            int requestNode = getRequest().getXMLNode();
            String namespace = Node.getNamespaceURI(requestNode);
            XPathMetaInfo xpathmi = new XPathMetaInfo();
            xpathmi.addNamespaceBinding ("ns", namespace);
            
            String sReportName = Node.getLocalName(requestNode);
            String sLocale = XPathHelper.getStringValue(requestNode, "./ns:locale/text()",
                                                        xpathmi, "en_US").replace('-', '_');
            String sOutputFormat = XPathHelper.getStringValue(requestNode,
                                                              "./ns:outputformat/text()",
                                                              xpathmi, "html");
            m_bIsPrint =
                Boolean.parseBoolean(XPathHelper.getStringValue(requestNode,
                                                                "./ns:outputformat/@print",
                                                                xpathmi, "false"));
            String pageNr = XPathHelper.getStringValue (requestNode,
                                                        "./ns:outputformat/@pagenr", xpathmi, "");
            m_sSessionID = XPathHelper.getStringValue (requestNode, "./ns:sessionid/text()",
                                                       xpathmi, "");
            m_bRefreshReport =
                Boolean.parseBoolean(XPathHelper.getStringValue(requestNode, "./@refresh", "false"));
            String fileStore = XPathHelper.getStringValue (requestNode, "./ns:store/text()",
                                                           xpathmi, (String) null);
            m_sMailToAddress = XPathHelper.getStringValue(requestNode, "./ns:mailto/text()",
                                                          xpathmi, (String) null);
            int reportParameters = XPathHelper.selectSingleNode(requestNode, "./ns:reportparameters",
                                                                xpathmi);
            int datasetParameters = XPathHelper.selectSingleNode(requestNode,
                                                                 "./ns:datasetparameters", xpathmi);

            if (sReportName == null)
            {
                throw new XReportException (LogMessages.ERR_MISSING_REQ_PARAMETER, "name");
            }                
            
            setParameters(reportParameters, sLocale);
            setStoreToFile(fileStore, sReportName, sOutputFormat);
            
            // Get the information for the runtime folder.
            ReportImplementation rImplementation = new ReportImplementation(getRequest());
            
            File runtimeHomePath = rImplementation.getRuntimeFolder();
            File reportPath = new File(runtimeHomePath, "/execution");
            if (!reportPath.exists())
            {
                reportPath.mkdir();
            }
            
            String runtimeWebFolder = reportPath.getAbsolutePath().replaceAll("\\\\", "/");
            m_sExportedContent =
                exportReport(sReportName, rImplementation, runtimeWebFolder, sOutputFormat, pageNr,
                             datasetParameters);
        }
        catch (Exception e)
        {
            // Issue an execution failure alert on the connector
            getTransaction ().getXReportConnector ().issueExecutionFailure (e, e.getMessage ());
            
            if (e instanceof XReportException)
            {
                throw (XReportException) e;
            }
            
            throw new XReportException(e, LogMessages.ERR_EXECUTING_REPORT);
        }
    }

    
    /**
     * Sets the global report parameters and creates the connection for this report.
     * @param reportParameters 
     * @param locale 
     */ 
    public void setParameters(int reportParameters, String locale)
    {
        m_hmGlobalParameters = new HashMap<String, Object>();
        int childNode = Node.getFirstElement (reportParameters);
        
        while (childNode != 0)
        {
            // Only element nodes are parameters.
            if (Node.getType (childNode) == 8)
            {
                String parameterName = Node.getAttribute(childNode, "name", "");
                
                if (parameterName.length () > 0)
                {
                    m_hmGlobalParameters.put(parameterName, Node.getDataWithDefault(childNode, ""));
                }
                else
                {
                    if (getLogger ().isDebugEnabled ())
                    {
                        getLogger().debug("Ignoring parameter because there is no 'name' attribute: "
                                          + Node.writeToString(childNode, false));
                    }
                }
            }
            childNode = Node.getNextSibling(childNode);
        }

        // Convert the locale to Locale object.
        Locale localeObject = null;
        if (locale.indexOf("_") > 0)
        {
            String[] localeParts = locale.split("_", 2);
            localeObject = new Locale(localeParts[0], localeParts[1]);
        }
        else
        {
            localeObject = new Locale(locale);
        }
        m_hmGlobalParameters.put("REPORT_LOCALE", localeObject);

        // Convert the organization DN to an organization name.
        String organizationDN = getTransaction().getOrganization();
        String userDN = getTransaction().getUser();
        
        m_hmGlobalParameters.put("ORGANIZATION_DN", organizationDN);
        m_hmGlobalParameters.put(CustomParameters.PARAM_ORGANIZATION, DN.getDN (organizationDN).getRDN().getValue());
        m_hmGlobalParameters.put("USER_DN", userDN);
        m_hmGlobalParameters.put(CustomParameters.PARAM_USER, DN.getDN (userDN).getRDN ().getValue ());

        // Set the SOAP transaction
        m_hmGlobalParameters.put (CustomParameters.PARAM_MELVIREL_TRANSACTION, getTransaction ().getSOAPTransaction ());
        
        // Create a connection that can be used by this report. Do this here so we are reasonably
        // sure that the connection is present in all cases and in the correct thread.
        m_ccConnection = new MelvirelConnection ();
        m_ccConnection.createConnection (null, organizationDN, userDN, 30000);
        
        // Add this connection to the map and make sure that all reports executed by this
        // transaction can use this connection.
        m_cbcmConnectionMap.addConnection (m_ccConnection, getTransaction ().getSOAPTransaction ());
    }    

    /**
     * Exports a report to a file or stream.
     * @param jrExporter
     * @param jPrint 
     * @return the exported report as a string
     * @throws JRException 
     * @throws XReportException
     */
    private String exportReport(JRExporter jrExporter, JasperPrint jPrint) throws JRException, 
                                                                                  XReportException
    {
        if (this.m_sStoreFilename != null)
        {
            exportReportToFile(jrExporter, jPrint, m_sStoreFilename);
        }
        return exportReportToStream(jrExporter, jPrint);
    }
    
    /**
     * Exports a report to HTML/PDF/RTF/XLS.
     * @param reportName
     * @param riImplementation
     * @param runtimeWebFolder
     * @param outputFormat
     * @param pageNrStr
     * @param datasetParameters
     * @return the exported report as String
     * @throws JRException
     * @throws XReportException
     */
    private String exportReport(String reportName, ReportImplementation riImplementation,
    		                    String runtimeWebFolder, String outputFormat, 
                                String pageNrStr, int datasetParameters)
        throws JRException, XReportException
    {
        String sReturn = null;

        File reportFile = new File(riImplementation.getRuntimeFolder(), reportName);

        if (!reportFile.exists())
        {
            throw new XReportException(LogMessages.ERR_COMPILED_REPORT_FILE,
                                       reportFile.getAbsolutePath());
        }

        String reportFileLocation = null;

        try
        {
            reportFileLocation = reportFile.getCanonicalPath();
        }
        catch (IOException e)
        {
            reportFileLocation = reportFile.getAbsolutePath();
        }

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug("Loading report " + reportFileLocation);
        }

        JasperReport jasperReport = (JasperReport) JRLoader.loadObjectFromLocation(reportFileLocation);

      sReturn = exportReport (jasperReport, runtimeWebFolder, outputFormat, pageNrStr, datasetParameters,
                                new File(riImplementation.getRuntimeFolder(), "locales").getAbsolutePath());

        if ("html".equals(outputFormat))
        {
            File finalReportFile = new File(riImplementation.getRuntimeFolder(),
                                            "execution/" + reportName + ".html");

            if (getLogger().isDebugEnabled())
            {
                getLogger()
                    .debug("Going to write the report result to file: " +
                           finalReportFile.getAbsolutePath());
            }

            FileOutputStream fos = null;

            try
            {
                fos = new FileOutputStream(finalReportFile, false);
                fos.write(sReturn.getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                throw new XReportException (e, LogMessages.ERR_EXEC_REPORT_METHOD);
            }
            finally
            {
                if (fos != null)
                {
                    try
                    {
                        fos.flush();
                        fos.close();
                    }
                    catch (IOException e)
                    {
                        if (getLogger().isDebugEnabled())
                        {
                            getLogger().debug("Error closing file", e);
                        }
                    }
                }
             }
        }
        return sReturn;
    }
    
    /**
     * Exports a report to file.
     * @param jExporter
     * @param jPrint
     * @param fileName
     * @throws JRException
     */
    private void exportReportToFile(JRExporter jExporter, JasperPrint jPrint, String fileName) 
                                    throws JRException
    {
        jExporter.setParameter(JRExporterParameter.JASPER_PRINT, jPrint);
        File file = new File(fileName);
        jExporter.setParameter(JRExporterParameter.OUTPUT_FILE, file);
        jExporter.exportReport();
    }
    
    /**
     * Exports a report to HTML.
     * @param jpPrint 
     * @param pageNr 
     * @param runtimeWebFolder
     * @return the exported report as String
     * @throws JRException 
     * @throws XReportException 
     */
    private String exportReportToHTML(JasperPrint jpPrint, String pageNr, String runtimeWebFolder)
                                    throws JRException, XReportException
    {
        String webFolder = "/melvirel" + runtimeWebFolder.substring(EIBProperties.getInstallDir().
                                                                  length() + 4);
        if (!webFolder.endsWith("/"))
        {
            webFolder = webFolder + "/";
        }
        
        JRHtmlExporter jExporter = new JRHtmlExporter();
        jExporter.setParameter(JRHtmlExporterParameter.IS_OUTPUT_IMAGES_TO_DIR, new Boolean(true));
        jExporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, new Boolean(false));
        jExporter.setParameter(JRHtmlExporterParameter.IMAGES_DIR, new File(runtimeWebFolder));
        jExporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, webFolder);
        jExporter.setParameter(JRHtmlExporterParameter.CHARACTER_ENCODING, "UTF-8");

        // Get the last page number to display it on the final result.
        this.lastPageIndex = 0;

        if (jpPrint.getPages() != null)
        {
            this.lastPageIndex = jpPrint.getPages().size() - 1;
        }

        if (!pageNr.equals(""))
        {
            int pageIndex = Integer.parseInt(pageNr) - 1;

            if (pageIndex < 0)
            {
                pageIndex = 0;
            }
            if (pageIndex > lastPageIndex)
            {
                pageIndex = lastPageIndex;
            }
            jExporter.setParameter(JRHtmlExporterParameter.PAGE_INDEX, pageIndex);
        }
        return exportReport(jExporter, jpPrint);
    }

    /**
     * Exports a report to PDF.
     * @param jPrint 
     * @return the exported report as String
     * @throws JRException 
     * @throws XReportException 
     */
    private String exportReportToPDF(JasperPrint jPrint) throws JRException, XReportException
    {
        JRPdfExporter jExporter = new JRPdfExporter();
        return exportReport(jExporter, jPrint);
    }
    
    /**
     * Exports a report to RTF.
     * @param jPrint
     * @return the exported report as string
     * @throws JRException
     * @throws XReportException
     */
    private String exportReportToRTF(JasperPrint jPrint) throws JRException, XReportException
    {
        JRRtfExporter jExporter = new JRRtfExporter();
        return exportReport(jExporter, jPrint);
    }
    
    /**
     * Exports a report to output stream.
     * @param jrExporter
     * @param jPrint
     * @return the report as string
     * @throws JRException 
     * @throws XReportException 
     */
    private String exportReportToStream(JRExporter jrExporter, JasperPrint jPrint) throws JRException, 
                                                                                          XReportException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        jrExporter.setParameter(JRExporterParameter.JASPER_PRINT, jPrint);
        jrExporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);
        jrExporter.exportReport();
        
        if ("net.sf.jasperreports.engine.export.JRHtmlExporter".equalsIgnoreCase(jrExporter.getClass ().getName()))
        {
            try
            {
                return baos.toString("UTF-8");
            } 
            catch (UnsupportedEncodingException e)
            {
                throw new XReportException (e, LogMessages.ERR_READING_STREAM);
            }
        }

        return getEncodedString(baos.toByteArray());
    }
    
    /**
     * Exports a report to XLS.
     * @param jPrint
     * @return the exported report as string
     * @throws JRException
     * @throws XReportException
     */
    private String exportReportToXLS(JasperPrint jPrint) throws JRException, XReportException
    {
        JRXlsExporter jExporter = new JRXlsExporter();
        jExporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, new Boolean(true));
        
        jExporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, 
                               new Boolean(true));
        jExporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, new Boolean(true));
        jExporter.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, new Boolean (false));
        
        return exportReport(jExporter, jPrint);
    }
    
    /**
     * Fill the report.
     * @param jReport 
     * @param dataSetParameters 
     * @param localePath 
     * @return the filled JasperPrint
     * @throws XReportException 
     * @throws JRException 
     */
    private JasperPrint getDataFilledReport(JasperReport jReport, int dataSetParameters, String localePath)
                                         throws XReportException, JRException
    {
        // The connection to the backend must have been created before.
        if (m_ccConnection == null)
        {
            throw new XReportException (LogMessages.ERR_MISSING_MELVIREL_CONNECTION);
        }

        // Execute the report
        JRDataSource dataSource = null;
        JasperPrint jPrint = null;

        MelvirelDataSourceProvider dataSourceProvider = new MelvirelDataSourceProvider();

        if (jReport.getQuery() != null)
        {
            HashMap<String, Object> datasourceParameters = new HashMap<String, Object>();

            parseInputRequestParameters(datasourceParameters, dataSetParameters, jReport.getQuery()
                                        .getText());
            dataSource = dataSourceProvider.create(m_ccConnection, jReport.getQuery().getText(),
                                                   datasourceParameters);
        }
        else
        {
            dataSource = new JREmptyDataSource(1);
        }

        // Create a class loader that adds the locales folder of the report, so the
        // runtime can find the languages to use.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        try
        {
            cl =
                new URLClassLoader (new URL [] { new File(localePath).toURI().toURL() }, cl);
        }
        catch (MalformedURLException e)
        {
            if (getLogger ().isDebugEnabled ())
            {
                getLogger ().debug ("Error creating new ClassLoader", e);
            }
        }

        // Fill the report in its own thread and wait for it to finish.
        JasperRunnerThread jrt = new JasperRunnerThread (jReport, m_hmGlobalParameters, dataSource);
        Thread tRunner =
            new Thread (jrt, Thread.currentThread ().getName () + "-reportrunner");
        tRunner.setContextClassLoader (cl);
        tRunner.start ();

        try
        {
            tRunner.join ();
        }
        catch (InterruptedException e)
        {
            // Re-throw the exception as an XReport exception.
            throw new XReportException (e, LogMessages.ERR_EXECUTING_REPORT);
        }

        if (jrt.getException () != null)
        {
            throw new XReportException (jrt.getException (), LogMessages.ERR_EXECUTING_REPORT);
        }

        jPrint = jrt.getJasperPrint ();
        return jPrint;
    }

    /**
     * Returns the data encoded as Base64, or null if there is no data.
     * @param chrData the data to encode.
     * @return the encoded string, or null for empty data.
     */
    private String getEncodedString(byte[] chrData)
    {
        String encodedString = null;

        if (chrData.length != 0)
        {
            encodedString = new String(Native.encodeBinBase64(chrData, chrData.length));
        }
        return encodedString; 
    }


    /**
     * Gets the exported content for the given format.
     * @param jpPrint 
     * @param sOutputFormat 
     * @param pageNr 
     * @param runtimeWebFolder 
     * @return the exported content as a string
     * @throws JRException
     * @throws XReportException 
     */
    private String getExportedContent(JasperPrint jpPrint, String sOutputFormat, String pageNr, String runtimeWebFolder)
                            throws JRException, XReportException
    {
        if ("html".equals(sOutputFormat))
        {
            return exportReportToHTML(jpPrint, pageNr, runtimeWebFolder);
        }
        if ("pdf".equals(sOutputFormat))
        {
            return exportReportToPDF(jpPrint);
        }
        if ("xls".equals(sOutputFormat))
        {
            return exportReportToXLS(jpPrint);
        }
        if ("rtf".equals(sOutputFormat))
        {
            return exportReportToRTF(jpPrint);
        }
        return "";
    }

    /**
     * Creates and sends the mails.
     * @param name name of the report.
     * @param outputFormat outputFormat of the report.
     * @throws XReportException 
     */
    private void mailReport(final String name, final String outputFormat) throws XReportException
    {
        if (this.m_sMailToAddress != null)
        {
            // Send e-mail
            String[] mailToUsers = this.m_sMailToAddress.split(";");

            int soapMethod =
                ConnectionManager.createSoapMethod(getTransaction().getOrganization(), 
                                            "http://schemas.melvirel.com/1.0/email", "SendMail");

            int length = mailToUsers.length;
            for (int i = 0; i < length; i++)
            {
                int to = Node.createElement("to", soapMethod);
                int address = Node.createElement("address", to);
                
                Node.createTextElement("emailAddress", mailToUsers[i], address);
            }
            
            Node.createTextElement("subject", name, soapMethod);
            int attachments = Node.createElement("attachments", soapMethod);
            
            String attachmentText = m_sExportedContent;
            
            if (outputFormat.equalsIgnoreCase("html"))
            {
                attachmentText = getEncodedString(attachmentText.getBytes(StandardCharsets.UTF_8)); 
            }
            
            int attachment = Node.createTextElement("attachment", attachmentText, attachments);

            Node.setAttribute (attachment, "name", name + "." + outputFormat);
            Node.setAttribute (attachment, "encoded", "true");

            int request = Node.getRoot(soapMethod);
            Node.setDataElement(Find.firstMatch (request, "?<sender>"), "user",
                                getTransaction().getUser());
            
            ConnectionManager.sendAndWait(request);
        }
    }

    /**
     * Parses the input parameters in a query and tries to match them as much to the parameters in the
     * definition itself.
     * @param datasourceParameters the map that holds the parameters on order
     * @param dataSetParameters the input request
     * @param queryText The query to be used.
     * @throws XReportException In case of errors
     */
    private void parseInputRequestParameters(HashMap<String, Object> datasourceParameters,
                                             int dataSetParameters, String queryText)
                                             throws XReportException
    {
        if (dataSetParameters != 0)
        {
            try
            {
                // Create a linked hash map and add it as a parameter. The parameters will be
                // loaded in order from the incoming request. This is done so they can be
                // used to configure the methoddef on the fly.
                LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();

                datasourceParameters.put(CustomParameters.PARAM_MELVIREL_DATASET_PARAMETERS, parameters);

                // Parse the query so we can find all possible parameters that can be used in
                // the query.
                MelvirelReportQuery crq = new MelvirelReportQuery(queryText, true);
                Element[] allParameters = crq.getParameters();

                // Loop over each parameter present and try to match it with the input
                // request.
                for (int iCount = 0; iCount < allParameters.length; iCount++)
                {
                    Element parameter = allParameters[iCount];
                    String parameterNamespace = parameter.getNamespaceURI();
                    String namespacePrefix = "";

                    XPathMetaInfo xmi = new XPathMetaInfo();

                    if ((parameterNamespace != null) && (parameterNamespace.length() > 0))
                    {
                        namespacePrefix = "ns";
                        // There is a namespace set. Just use it.
                        xmi.addNamespaceBinding(namespacePrefix, parameterNamespace);
                        namespacePrefix += ":";
                    }

                    int[] values = XPathHelper.selectNodes(dataSetParameters, "./" +
                                                           namespacePrefix + parameter.getLocalName(),
                                                           xmi);

                    if (values.length == 0)
                    {
                        // Select the parameters without any namespace (so they should work with
                        // the request).
                        values =
                            XPathHelper.selectNodes(dataSetParameters, "./" +
                                                    parameter.getLocalName(), xmi);
                    }

                    if (values.length == 0)
                    {
                        // This parameter was not found in the request. So just
                        // write out the parameter.
                        parameters.put(parameter.getLocalName(),
                                       NiceDOMWriter.compactWrite(parameter));
                    }
                    else if (values.length == 1)
                    {
                        parameters.put(parameter.getLocalName(),
                                       Node.writeToString(values[0], false));
                    }
                    else
                    {
                        ArrayList<String> array = new ArrayList<String>();

                        for (int iValueCount = 0; iValueCount < values.length; iValueCount++)
                        {
                            array.add(Node.writeToString(values[iValueCount], false));
                        }
                        parameters.put(parameter.getLocalName(), array);
                    }
                }
                if (getLogger().isDebugEnabled())
                {
                    StringBuilder sb = new StringBuilder(2048);
                    sb.append("For this dataset there are " + allParameters.length +
                              " parameters\n\nList:\n\n");
                    for (String parameterName : parameters.keySet())
                    {
                        sb.append(parameterName).append(": ");
                        Object value = parameters.get(parameterName);
                        if (value instanceof ArrayList<?>)
                        {
                            ArrayList<String> entries = (ArrayList<String>) value;
                            for (String entry : entries)
                            {
                                sb.append("\n\t").append(entry);
                            }
                            sb.append("\n");
                        }
                        else
                        {
                            sb.append(value.toString()).append("\n");
                        }
                    }
                    getLogger().debug(sb.toString());
                }
            }
            catch (MelvirelException e)
            {
                throw new XReportException(LogMessages.ERR_CONVERTING_PARAMETERS);
            }
        }
        else
        {
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("There are no parameters present in the original request");
            }
        }
    }

    /**
     * Prints the report.
     * @param jPrint 
     * @throws JRException 
     * @throws XReportException 
     */
    private void printReport(final JasperPrint jPrint) throws JRException, XReportException
    {
        JRPrintServiceExporter jExporter = new JRPrintServiceExporter();
        exportReportToStream(jExporter, jPrint);
    }

    /**
     * Sets the store filename
     * @param filePath 
     * @param reportName 
     * @param outputFormat 
     */
    private void setStoreToFile(String filePath, String reportName, String outputFormat)
    {
        if (filePath != null)
        {
            String installDir = EIBProperties.getInstallDir() + File.separator;
            String fileAbsPath = installDir + filePath + File.separator;
            File folderDir = new File(fileAbsPath);
            if (!isInsideFolder(new File(installDir), folderDir))
            {
                throw new IllegalArgumentException("Invalid store location: " + filePath);
            }
            folderDir.mkdirs();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");
            Date date = new Date();
            String reportFileName = reportName + " " + sdf.format(date) + "." + outputFormat;
            reportFileName = reportFileName.replaceAll(":", "-");
            this.m_sStoreFilename = fileAbsPath + reportFileName;
        }
        else
        {
            this.m_sStoreFilename = null;
        }
    }

    /**
     * Checks whether the target file lies within the given base folder.
     * @param baseDir the base folder.
     * @param target the file to check.
     * @return true if the target is the base folder or lies below it.
     */
    private static boolean isInsideFolder(File baseDir, File target)
    {
        try
        {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath
                                                                  : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Helper class to ensure that JasperReports is executed in its own thread.
     */
    private static class JasperRunnerThread implements Runnable
    {
        /**
         * Holds the parameters to execute the report with.
         */
        private HashMap<String, Object> m_hmParameters;
        /**
         * Holds the datasource to use.
         */
        private JRDataSource m_jdsDataSource;
        /**
         * Holds the final output (if filling suceeded).
         */
        private JasperPrint m_jpPrint = null;
        /**
         * Holds the JasperReports object.
         */
        private JasperReport m_jrReport;
        /**
         * Holds any exception that occured during the processing of the report.
         */
        private Throwable m_tException = null;
        
        /**
         * Creates a new instance of this object.
         *
         * @param jrReport The report to execute.
         * @param hmParameters The parameters for the report.
         * @param jdsDataSource THe datasource to use to execute the report.
         */
        public JasperRunnerThread(JasperReport jrReport, HashMap<String, Object> hmParameters,
                                  JRDataSource jdsDataSource)
        {
            m_jrReport = jrReport;
            m_hmParameters = hmParameters;
            m_jdsDataSource = jdsDataSource;
        }
        
        /**
         * Returns the exception that occured during the processing of the report.
         * 
         * @return the exception that occured during the processing of the report.
         */
        public Throwable getException()
        {
            return m_tException;
        }
        
        /**
         * Returns the JasperPrint object (if any).
         *
         * @return the JasperPrint object (if any).
         */
        public JasperPrint getJasperPrint()
        {
            return m_jpPrint;
        }
        
        /**
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            try
            {
                m_jpPrint = JasperFillManager.fillReport (m_jrReport, m_hmParameters, m_jdsDataSource);
            }
            catch (Exception e)
            {
                m_tException = e;
            }
        }
        
    }

    /**
     * Helper class to parse the report implementation information for all relevant information.
     */
    private static class ReportImplementation
    {
        private String m_sCompiledPath;
        private String m_sDefinitionSource;
        private String m_sGUID;

        /**
         * Creates a new instance of this class.
         *
         * @param bbRequest the incoming SOAP body.
         */
        public ReportImplementation(BodyBlock bbRequest)
        {
            int implementation = bbRequest.getMethodDefinition().getImplementation();

            this.m_sDefinitionSource = XPathHelper.getStringValue(implementation,
                                                                  "definitionSrc/text()");
            this.m_sCompiledPath = XPathHelper.getStringValue(implementation, "compiledSrc/text()");
            this.m_sGUID = XPathHelper.getStringValue(implementation, "guid/text()", "");
        }

        public String getCompiledPath()
        {
            return m_sCompiledPath;
        }

        public String getGuid()
        {
            return m_sGUID;
        }

        public File getRuntimeFolder()
        {
            return new File(EIBProperties.getInstallDir(), getCompiledPath());
        }

        public String getXMLStoreKey()
        {
            return m_sDefinitionSource;
        }
    }
}
