package com.melvirel.xreport.connector;

import com.melvirel.coe.util.system.SystemInfo;
import com.melvirel.xreport.localization.DescriptionMessages;
import com.melvirel.xreport.localization.LogMessages;
import com.eibus.localization.ILocalizableString;
import com.eibus.management.AlertLevel;
import com.eibus.management.IAlertDefinition;
import com.eibus.management.IManagedComponent;
import com.eibus.soap.ApplicationConnector;
import com.eibus.soap.ApplicationTransaction;
import com.eibus.soap.Processor;
import com.eibus.soap.SOAPTransaction;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.system.EIBProperties;

import java.io.File;

/**
 * Connector class for XReport.
 * 
 */
public class XReportConnector extends ApplicationConnector
{
    /**
     * log instance
     */
    private static final MelvirelLogger LOG = MelvirelLogger.getMelvirelLogger(XReportConnector.class);

    /**
     * Property referring to a jasper reports property file.
     */
    private static String JASPER_PROPERTIES = "net.sf.jasperreports.properties";

    /**
     * Number of reports executed
     */
    private int m_iNumOfReportsExecuted = 0;
    /**
     * Number of reports published
     */
    private int m_iNumOfReportsPublished = 0;
    /**
     * Reference to the SOAP processor
     */
    private Processor m_pProcessor;

    /**
     * Execution failure alert definition
     */
    private IAlertDefinition s_adExecutionFailure;
    /**
     * Publish failure alert definition
     */
    private IAlertDefinition s_adPublishFailure;

    /**
     * @see com.eibus.soap.ApplicationConnector#createTransaction(com.eibus.soap.SOAPTransaction)
     */
    @Override
    public ApplicationTransaction createTransaction(SOAPTransaction stTransaction)
    {
        // Each SOAP transaction gets its own XReportTransaction bound to this connector, which is
        // how operations reach the counters and alerts below.
        return new XReportTransaction(this, stTransaction);
    }

    /**
     * Get number of reports executed
     * 
     * @return number of reports executed
     */
    public int getNumOfReportsExecuted()
    {
        return m_iNumOfReportsExecuted;
    }

    /**
     * Get number of reports published
     * 
     * @return number of reports published
     */
    public int getNumOfReportsPublished()
    {
        return m_iNumOfReportsPublished;
    }

    /**
     * Gets the SOAP processor.
     * 
     * @return SOAP processor.
     */
    public Processor getSOAPProcessor()
    {
        return m_pProcessor;
    }

    /**
     * This method increments the number of executed reports by one.
     */
    public synchronized void incrementNumOfReportsExecuted()
    {
        m_iNumOfReportsExecuted++;
    }

    /**
     * This method increments the number of published reports by one.
     */
    public synchronized void incrementNumOfReportsPublished()
    {
        m_iNumOfReportsPublished++;
    }

    /**
     * Issue an alert for report execution
     * 
     * @param tException
     * @param sMessage
     */
    public void issueExecutionFailure(Throwable tException, String sMessage)
    {
        // The alert definitions stay null when createManagedComponent got no component from the
        // base class, so the failure is only written to the log.
        if (s_adExecutionFailure != null)
        {
            s_adExecutionFailure.issueAlert(tException, new Object[] { sMessage });
        }
        else
        {
            LOG.error(tException, LogMessages.ERR_COULD_NOT_ISSUE_EXEC_ALERT, new Object[] { sMessage });
        }
    }

    /**
     * Issue an alert for report publishing
     * 
     * @param tException
     * @param sMessage
     */
    public void issuePublishFailure(Throwable tException, String sMessage)
    {
        // Same fallback as issueExecutionFailure: without a managed component the failure is only
        // logged.
        if (s_adPublishFailure != null)
        {
            s_adPublishFailure.issueAlert(tException, new Object[] { sMessage });
        }
        else
        {
            LOG.error(tException, LogMessages.ERR_COULD_NOT_ISSUE_PUBLISH_ALERT,
                    new Object[] { sMessage });
        }
    }

    /**
     * @see com.eibus.soap.ApplicationConnector#open(com.eibus.soap.Processor)
     */
    @Override
    public void open(Processor pProcessor)
    {
        // The processor is stored before the properties check, because setJasperPropertiesFile
        // throws IllegalStateException when the file cannot be read, which ends open.
        m_pProcessor = pProcessor;

        if (LOG.isDebugEnabled())
        {
            LOG.debug("System information:\n" + SystemInfo.getSystemInformation());
        }

        //Set the JASPER Property file
        setJasperPropertiesFile();

    }

    /**
     * @see com.eibus.soap.ApplicationConnector#createManagedComponent()
     */
    @Override
    protected IManagedComponent createManagedComponent()
    {
        IManagedComponent managedComponent = super.createManagedComponent();
        if (managedComponent != null)
        {
            // Alerts and counters are only defined when the base class returns a component;
            // otherwise both alert fields stay null.
            defineAlerts(managedComponent);
            createManagementCountersAndSettings(managedComponent);
        }
        return managedComponent;
    }

    /**
     * @see com.eibus.soap.ApplicationConnector#getManagedComponentType()
     */
    @Override
    protected String getManagedComponentType()
    {
        return "XReportAppConnector";
    }

    /**
     * @see com.eibus.soap.ApplicationConnector#getManagementDescription()
     */
    @Override
    protected ILocalizableString getManagementDescription()
    {
        return DescriptionMessages.XREPORT_CONNECTOR_DESCRIPTION;
    }

    /**
     * @see com.eibus.soap.ApplicationConnector#getManagementName()
     */
    @Override
    protected String getManagementName()
    {
        return "XReport Connector";
    }

    /**
     * Creates the management counters and settings
     * 
     * @param mcComponent
     */
    private void createManagementCountersAndSettings(IManagedComponent mcComponent)
    {
        // The property names follow bean naming and are expected to resolve to
        // getNumOfReportsPublished and getNumOfReportsExecuted, so renaming those getters affects
        // these counters.
        mcComponent.createPropertyBasedValueCounter("numOfReportsPublished",
                DescriptionMessages.NUM_REPORTS_PUBLISHED, "numOfReportsPublished", this);
        mcComponent.createPropertyBasedValueCounter("numOfReportsExecuted",
                DescriptionMessages.NUM_REPORTS_EXECUTED, "numOfReportsExecuted", this);
    }

    /**
     * Defines the publish and execution failure alerts.
     * 
     * @param mcComponent
     */
    private void defineAlerts(IManagedComponent mcComponent)
    {
        // These fields are read by issuePublishFailure and issueExecutionFailure and are null
        // until this runs.
        s_adPublishFailure = mcComponent.defineAlert(AlertLevel.ERROR,
                DescriptionMessages.PUBLISH_FAILURE, DescriptionMessages.PUBLISH_FAILURE);
        s_adExecutionFailure = mcComponent.defineAlert(AlertLevel.ERROR,
                DescriptionMessages.EXECUTION_FAILURE, DescriptionMessages.EXECUTION_FAILURE);

    }

    /**
     * This method checks if the jasper.property file is configured.If It is not configured, it sets
     * the property file.
     */
    public static void setJasperPropertiesFile()
    {
        // Check if the property file is set. If not set it to the xreport.properties file
        // from the deployed directory for the connector
        if (System.getProperty(JASPER_PROPERTIES) == null)
        {
            // Only used when the JVM property is unset; a preset value is never overwritten.
            // Example: an install dir of /opt/inst gives /opt/inst/xreport/xreport.properties on
            // Unix.
            StringBuffer propertiesFilePath = new StringBuffer(EIBProperties.getInstallDir());
            propertiesFilePath.append(File.separator);
            propertiesFilePath.append("xreport");
            propertiesFilePath.append(File.separator);
            propertiesFilePath.append("xreport.properties");

            // This is a JVM-wide system property, so every Jasper Reports user in the process sees
            // this file.
            System.setProperty(JASPER_PROPERTIES, propertiesFilePath.toString());
        }

        // Now check if the property file exists
        File propertyFile = new File(System.getProperty(JASPER_PROPERTIES));

        // canRead is false for a missing file as well as an unreadable one, and the check covers
        // both the default and a preset path.
        if (!propertyFile.canRead())
        {
            throw new IllegalStateException(
                    "XReports property file does not exist or is not readable: " + propertyFile);
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Using the following property file for jasper reports: " + propertyFile);
        }
    }

}
