package com.melvirel.xreport.localization;

import com.eibus.localization.message.Message;
import com.eibus.localization.message.MessageSet;

/**
 * This class has all the reference to all the different description messages displayed to the user in
 * the organization model.
 */
public class DescriptionMessages
{
    /**
     * The message set from which the message will be retrieved
     */
    public static final MessageSet MESSAGE_SET = MessageSet.getMessageSet("com.melvirel.xreport.connector.DescriptionMessages");

    /**
     * Descriptor message used for the statistics counter
     */
    public static final Message NUM_REPORTS_PUBLISHED = MESSAGE_SET.getMessage("numReportsPublished");
    /**
     * Descriptor message used for the statistics counter
     */
    public static final Message NUM_REPORTS_EXECUTED = MESSAGE_SET.getMessage("numReportsExecuted");
    /**
     * Description message shown in the Melvirel organization model
     */
    public static final Message XREPORT_CONNECTOR_DESCRIPTION = MESSAGE_SET.getMessage("xreportConnectorDescription");
    /**
     * Descriptor message used for the alert mechanism
     */
    public static final Message PUBLISH_FAILURE = MESSAGE_SET.getMessage("publishFailure");
    /**
     * Descriptor message used for the alert mechanism
     */
    public static final Message EXECUTION_FAILURE = MESSAGE_SET.getMessage("executionFailure");
}
