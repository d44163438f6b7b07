// Stand-in for the host platform's management API: a component whose counters the start prints and whose alerts go to stderr.
package com.eibus.management;

import com.eibus.localization.ILocalizableString;
import com.eibus.localization.message.Message;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The managed component of a connector.
 */
public class ManagedComponent implements IManagedComponent
{
    private final String m_sType;
    private final String m_sName;
    private final ILocalizableString m_lsDescription;
    private final Map<String, Counter> m_mCounters = new LinkedHashMap<String, Counter>();

    /**
     * A counter: its description and the bean property it reads.
     */
    private record Counter(Message mDescription, PropertyDescriptor pdProperty, Object oBean)
    {
    }

    /**
     * Creates the component.
     *
     * @param sType The component type.
     * @param sName The component name.
     * @param lsDescription The component description.
     */
    public ManagedComponent(String sType, String sName, ILocalizableString lsDescription)
    {
        m_sType = sType;
        m_sName = sName;
        m_lsDescription = lsDescription;
    }

    /**
     * @see com.eibus.management.IManagedComponent#createPropertyBasedValueCounter(java.lang.String,
     *      com.eibus.localization.message.Message, java.lang.String, java.lang.Object)
     */
    public void createPropertyBasedValueCounter(String sName, Message mDescription, String sPropertyName, Object oBean)
    {
        try
        {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(oBean.getClass()).getPropertyDescriptors())
            {
                if (pd.getName().equals(sPropertyName) && pd.getReadMethod() != null)
                {
                    m_mCounters.put(sName, new Counter(mDescription, pd, oBean));
                    return;
                }
            }
        }
        catch (IntrospectionException e)
        {
            throw new IllegalArgumentException("Cannot inspect " + oBean.getClass(), e);
        }
        throw new IllegalArgumentException(oBean.getClass() + " has no readable property " + sPropertyName);
    }

    /**
     * @see com.eibus.management.IManagedComponent#defineAlert(com.eibus.management.AlertLevel,
     *      com.eibus.localization.message.Message, com.eibus.localization.message.Message)
     */
    public IAlertDefinition defineAlert(AlertLevel alLevel, Message mDescription, Message mMessage)
    {
        return (tException, aoParameters) -> System.err.println("ALERT " + alLevel + " " + m_sName + ": "
                + mDescription.format(aoParameters)
                + (mMessage == mDescription ? "" : " - " + mMessage.format(aoParameters))
                + (tException == null ? "" : " - " + tException.getMessage()));
    }

    /**
     * Returns a description of the component and the current value of each counter, one per line.
     *
     * @return The counters' report.
     * @throws Exception When a counter's getter fails.
     */
    public String getCounterReport() throws Exception
    {
        StringBuilder sb = new StringBuilder(m_sName + " (" + m_sType + ")");
        if (m_lsDescription != null)
        {
            sb.append(": ").append(m_lsDescription.format());
        }
        for (Map.Entry<String, Counter> eCounter : m_mCounters.entrySet())
        {
            Counter cCounter = eCounter.getValue();
            Object oValue = cCounter.pdProperty().getReadMethod().invoke(cCounter.oBean());
            sb.append(System.lineSeparator()).append(eCounter.getKey()).append(" (")
                    .append(cCounter.mDescription().format()).append(") = ").append(oValue);
        }
        return sb.toString();
    }
}
