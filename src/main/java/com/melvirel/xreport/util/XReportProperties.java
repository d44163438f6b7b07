package com.melvirel.xreport.util;

import com.eibus.util.system.EIBProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to contain the properties for this application.
 */
public class XReportProperties
{
    public static final String LDAP_NS = "http://schemas.melvirel.com/1.0/ldap";

    public static final String XML_NS = "http://schemas.melvirel.com/1.0/xmlstore";

    public static final String XREPORT_NS = "http://schemas.melvirel.com/xreport";

    public static final String EMAIL_NS = "http://schemas.melvirel.com/1.0/email";

    /**
     * This is the same prefix that GUIDBasedUtils uses for its runtime locations.
     */
    public static final String COMPILED_SRC_PATH = "/Web/xreport/runtime/";

    /**
     * Returns the compiled path along with the class name.
     *
     * @param   name          The name of the class.
     * @param   organization  The organization for this report.
     * @param   isvName       The ISV name. This parameter should not be null for ISV Packages.
     *
     * @return  The absolute path of the compiled source.
     */
    public static String getAbsoluteSourcePath(String name, String organization, String isvName)
    {
        // Unlike getPath, backslashes in the install dir are kept here.
        return EIBProperties.getInstallDir() + getRelativeSourcePath(name, organization, isvName);
    }

    /**
     * Returns the absolute path to the image.
     *
     * @param   name  The name of the image.
     *
     * @return  The absolute path for the image.
     */
    public static String getImagePath(String name)
    {
        // This folder is shared by all reports, not kept per GUID, and backslashes in the install
        // dir are kept.
        return EIBProperties.getInstallDir() + "/Web/xreport/runtime/images/" + name;
    }

    /**
     * Returns the absolute path to the locales folder.
     *
     * @return  Absolute path to the locales folder.
     */
    public static String getLocalePath()
    {
        // getPath has already converted backslashes, so the whole result uses "/".
        return getPath() + "/xreport/lib/locales/";
    }

    /**
     * Returns the DN of the Method Set.
     *
     * @param   organization  The organization where the report is created.
     *
     * @return  DN of the Method Set.
     */
    public static String getMethodSetDN(String organization)
    {
        // This matches the DN that LDAPManager.createXSD builds when its method set is
        // getMethodSetName().
        return "cn=" + getMethodSetName() + ",cn=method sets," + organization;
    }

    /**
     * Returns the name of the Method Set.
     *
     * @return  The name of the Method Set.
     */
    public static String getMethodSetName()
    {
        return "Method Set XReport";
    }

    /**
     * Returns the install dir with backslashes replaced by forward slashes.
     *
     * @return  Fixed install dir.
     */
    public static String getPath()
    {
        return getPath(EIBProperties.getInstallDir());
    }

    /**
     * Replaces the backslashes in the given path by forward slashes.
     *
     * @param   path  Unfixed path.
     *
     * @return  Fixed path.
     */
    public static String getPath(String path)
    {
        Matcher  matcher = pattern.matcher(path);

        // find is checked first, so a path with no backslash is returned as the same string. For
        // example, "C:\melvirel" becomes "C:/melvirel".
        if (matcher.find())
        {
            path = matcher.replaceAll("/");
        }

        return path;
    }

    /**
     * Returns the relative path where the compiled class will be saved. Depending upon whether ISV name is filled or
     * not, the path will be calculated. In case of an ISV report, COMPILED_SRC_PATH + isvName + name will be returned.
     * Otherwise COMPILED_SRC_PATH + organizationName + name will be returned.
     *
     * @param   name          The name of the class.
     * @param   organization  The organization for this report.
     * @param   isvName       The ISV name. This parameter should not be null for ISV Packages.
     *
     * @return  The relative path of the compiled source.
     */
    public static String getRelativeSourcePath(String name, String organization, String isvName)
    {
        // This takes the first DN part and drops its first two characters. For example,
        // "o=org1,cn=melvirel" gives "org1". A null organization throws even when isvName is set,
        // and a first part shorter than two characters throws StringIndexOutOfBoundsException.
        String  orgName = organization.split(",")[0].substring(2);

        // With isvName "isv1" and name "R1", this gives "/Web/xreport/runtime/isv1/R1". Without
        // isvName and with org "org1", it gives "/Web/xreport/runtime/oorg1/R1".
        return COMPILED_SRC_PATH +
               ((isvName != null) ? (isvName + "/" + name) : ("o" + orgName + "/" + name));
    }
    
    /**
     * Returns the URI of the compiled report. Depending upon whether ISV name is filled or
     * not, the URI will be calculated. In case of an ISV report, the runtime URI + isvName + name will be returned.
     * Otherwise the runtime URI + organizationName + name will be returned.
     * 
     * @param name          The name of the class.
     * @param organization  The organization for this report.
     * @param isvName       The ISV name. This parameter should not be null for ISV Packages.
     * @return              The URI of the compiled report.
     */
    public static String getURI(String name, String organization, String isvName)
    {
    	String  orgName = organization.split(",")[0].substring(2);
    	// This uses the same layout as getRelativeSourcePath under a different prefix. It has the
    	// same organization parsing and the same exceptions.
    	String uri = "/melvirel/xreport/runtime/";
    	uri += ((isvName != null) ? (isvName + "/" + name) : ("o" + orgName + "/" + name));
    	
    	return uri;
    }

    /**
     * Returns the XMLStore path where the compiled class will be saved.
     *
     * @param   name             The name of the class.
     * @param   methodSetName    The name of the method set for this report.
     *
     * @return  The XMLStore path of the jrxml file.
     */
    public static String getXMLStorePath(String name, String methodSetName)
    {
        // For example, name "R1" and method set "Set1" give "/Melvirel/XReport/Set1/R1.jrxml".
        return "/Melvirel/XReport/" + methodSetName + "/" + name + ".jrxml";
    }

    /**
     * The pattern matches a single backslash. The MULTILINE and UNICODE_CASE flags do not change
     * what it matches.
     */
    private static Pattern  pattern = Pattern.compile("[\\\\]", Pattern.MULTILINE | Pattern.UNICODE_CASE);
}
