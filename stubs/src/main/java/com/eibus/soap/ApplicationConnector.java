// Stand-in for the host platform's SOAP processor: the base class of an application connector.
package com.eibus.soap;

import com.eibus.localization.ILocalizableString;
import com.eibus.management.IManagedComponent;
import com.eibus.management.ManagedComponent;

/**
 * An application connector loaded by the SOAP processor: it is opened once and creates a
 * transaction for each request.
 */
public abstract class ApplicationConnector
{
    /**
     * Creates the transaction that handles one SOAP request.
     *
     * @param stTransaction The SOAP transaction of the request.
     * @return The application transaction.
     */
    public abstract ApplicationTransaction createTransaction(SOAPTransaction stTransaction);

    /**
     * Called once by the processor before any request.
     *
     * @param pProcessor The SOAP processor.
     */
    public abstract void open(Processor pProcessor);

    /**
     * Creates the management component of this connector (counters and alerts).
     *
     * @return The managed component.
     */
    protected IManagedComponent createManagedComponent()
    {
        return new ManagedComponent(getManagedComponentType(), getManagementName(),
                getManagementDescription());
    }

    /**
     * @return The type of the managed component; the class name unless overridden.
     */
    protected String getManagedComponentType()
    {
        return getClass().getSimpleName();
    }

    /**
     * @return The description of the managed component; none unless overridden.
     */
    protected ILocalizableString getManagementDescription()
    {
        return null;
    }

    /**
     * @return The name of the managed component; the class name unless overridden.
     */
    protected String getManagementName()
    {
        return getClass().getSimpleName();
    }
}
