// Stand-in for the host platform's management API: the severity of an alert.
package com.eibus.management;

/**
 * The severity of an alert.
 */
public enum AlertLevel
{
    /** An error. */
    ERROR
}
