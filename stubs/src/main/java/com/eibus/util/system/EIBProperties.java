// Stand-in for the host platform's installation settings: reads Java system properties.
package com.eibus.util.system;

import java.io.File;

/**
 * Gives the installation folder and the platform settings, both taken from system properties.
 */
public class EIBProperties
{
    private static final String INSTALL_DIR = "install.dir";

    /**
     * Returns the absolute path of the installation folder (system property install.dir).
     *
     * @return The installation folder, without a trailing separator.
     * @throws IllegalStateException When install.dir is not set.
     */
    public static String getInstallDir()
    {
        String sInstallDir = System.getProperty(INSTALL_DIR);

        if (sInstallDir == null || sInstallDir.isEmpty())
        {
            throw new IllegalStateException("The system property " + INSTALL_DIR
                    + " (the installation folder) is not set");
        }
        return new File(sInstallDir).getAbsolutePath();
    }

    /**
     * Returns a setting. ldap.root and bus.user have defaults when not set.
     *
     * @param sName The setting name.
     * @return The value, the default, or null.
     */
    public static String getProperty(String sName)
    {
        switch (sName)
        {
            case "ldap.root":
                return System.getProperty(sName, "cn=melvirel");
            case "bus.user":
                return System.getProperty(sName, "cn=jdoe,cn=organizational users,o=demo,cn=melvirel");
            default:
                return System.getProperty(sName);
        }
    }
}
