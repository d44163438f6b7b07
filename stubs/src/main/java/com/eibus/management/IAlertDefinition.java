// Stand-in for the host platform's management API: an alert a component can raise.
package com.eibus.management;

/**
 * An alert defined by a managed component.
 */
public interface IAlertDefinition
{
    /**
     * Raises the alert.
     *
     * @param tException The failure, or null.
     * @param aoParameters The parameters of the alert message.
     */
    void issueAlert(Throwable tException, Object[] aoParameters);
}
