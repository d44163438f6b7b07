package com.melvirel.xreport;

/**
 * This class contains the constants used by the publisher and the connection providers.
 */
public class XReportConstants
{
    /**
     * This string holds the name of the localized folder.
     */
    public static final String FLD_LOCALES = "locales";
    /**
     * This string holds the name of the subfolder within each locale where the report designs will
     * be stored.
     */
    public static final String FLD_EXECUTION = "execution";
    /**
     * This string holds the name of the subfolder inside the Report folder.
     */
    public static final String FLD_IMAGES = "images";
    /**
     * Name of the XReportUtil namespace.
     */
    public static final String XREPORT_UTIL_NS = "http://schemas.melvirel.com/xreport/util/1.0";
    /**
     * This string holds the name of the file that has the published reports information in it.
     */
    public static final String PUBLISH_FILE = "publish.xml";
    /**
     * The base key under which all the xml store data will be stored.
     */
    public static final String XMLSTORE_BASE_KEY = "/Melvirel/XReport/";
    /**
     * This holds the name of the method used for retrieving an xreport design from the server.
     */
    public static final String MTD_IMPORT_XREPORT = "ImportXReport";
}
