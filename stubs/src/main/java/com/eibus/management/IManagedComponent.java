// Stand-in for the host platform's management API: a component with counters and alerts.
package com.eibus.management;

import com.eibus.localization.message.Message;

/**
 * A managed component: counters read from a bean, and alerts.
 */
public interface IManagedComponent
{
    /**
     * Creates a counter whose value is a property of the bean.
     *
     * @param sName The counter name.
     * @param mDescription The counter description.
     * @param sPropertyName The bean property (numOfX is read through getNumOfX()).
     * @param oBean The bean.
     */
    void createPropertyBasedValueCounter(String sName, Message mDescription, String sPropertyName, Object oBean);

    /**
     * Defines an alert.
     *
     * @param alLevel The severity.
     * @param mDescription The description of the alert.
     * @param mMessage The message of an issued alert, formatted with its parameters.
     * @return The alert definition.
     */
    IAlertDefinition defineAlert(AlertLevel alLevel, Message mDescription, Message mMessage);
}
