package com.melvirel.xreport;

import java.util.ArrayList;

/**
 * This class holds a list of Melvirel related parameters provided as custom report parameters. It
 * allows to verify if a given parameter is a Melvirel Related parameter or not.
 */
public class CustomParameters
{
    /**
     * Report parameter containing the dataset request(s) that the dataset needs to execute. The
     * parameter should be a <code>java.util.HashMap</code>. The key of the map should be the name
     * of the dataset that the request should be used for. The map's value should be XML instances
     * of nc:value for each value or only the nc:value instance for multi valued parameters.
     */
    public static final String   PARAM_MELVIREL_DATASET_PARAMETERS = "MELVIREL_DATASET_PARAMETERS";
    /**
     * Report parameter that can be used to set the current transaction ID.
     */
    public static final String   PARAM_MELVIREL_TRANSACTION        = "MELVIREL_TRANSACTION";
    /**
     * Report parameter that can be used to set the current organization name.
     */
    public static final String   PARAM_ORGANIZATION              = "ORGANIZATION";
    /**
     * Report parameter that can be used to set the current user name.
     */
    public static final String   PARAM_USER                      = "USER";

    /**
     * This static variable contains the list of all the Melvirel specified parameters i.e.
     * parameters required to execute Melvirel related operations.
     */
    private static ArrayList<String> s_alParams = new ArrayList<String>();

    /**
     * Add the list of all Melvirel specific additional parameters.
     */
    static
    {
        // The list is filled once, when the class is loaded, so every lookup sees these four
        // names.
        s_alParams.add(PARAM_MELVIREL_DATASET_PARAMETERS);
        s_alParams.add(PARAM_MELVIREL_TRANSACTION);
        s_alParams.add(PARAM_ORGANIZATION);
        s_alParams.add(PARAM_USER);
    }

    /**
     * This method validates if the given parameter name is specified as "melvirel custom report
     * parameter name" or not.
     * 
     * @param sParameterName The string representing the parameter name.
     * @return true if this is a melvirel specific parameter.
     */
    public static boolean isMelvirelParameter(String sParameterName)
    {
        boolean bReturn = false;

        // The lookup uses String.equals, so case matters: "user" is not the same as USER. A null
        // name is never a Melvirel parameter.
        if ((sParameterName != null) && s_alParams.contains(sParameterName))
        {
            bReturn = true;
        }

        return bReturn;
    }
}
