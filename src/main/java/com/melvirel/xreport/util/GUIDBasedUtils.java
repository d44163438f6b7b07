package com.melvirel.xreport.util;

import com.eibus.util.system.EIBProperties;

import java.io.File;

/**
 * This class provides utility methods for constructing file and folder locations
 */
public class GUIDBasedUtils
{
    /**
     * Get the absolute file path for the images folder.
     *
     * @param   sGUID  The GUID associated with the location
     *
     * @return  The file to the image folder
     */
    public static File getAbsoluteImageFile(String sGUID)
    {
        // The File variants join with File's rules. The String variants below depend on the
        // trailing "/" of the runtime location.
        return new File(getAbsoluteRuntimeFile(sGUID), "images");
    }

    /**
     * Get the absolute path for the images folder.
     *
     * @param   sGUID  The GUID associated with the location
     *
     * @return  The path to the image folder
     */
    public static String getAbsoluteImagePath(String sGUID)
    {
        // getAbsoluteRuntimeLocation already ends with "/". With install dir "C:\melvirel" and GUID
        // "g1", this gives "C:/melvirel/Web/xreport/runtime/g1/images".
        return getAbsoluteRuntimeLocation(sGUID) + "images";
    }

    /**
     * Get the absolute file path for the locales folder.
     *
     * @param   sGUID  The GUID associated with the location
     *
     * @return  The file to the locales folder
     */
    public static File getAbsoluteLocaleFile(String sGUID)
    {
        return new File(getAbsoluteRuntimeFile(sGUID), "locales");
    }

    /**
     * Get the absolute path for the locales folder.
     *
     * @param   sGUID  The GUID associated with the location
     *
     * @return  The path to the locales folder
     */
    public static String getAbsoluteLocalePath(String sGUID)
    {
        return getAbsoluteRuntimeLocation(sGUID) + "locales";
    }

    /**
     * Get the absolute file path for the folder fot the runtime classes.
     *
     * @param   sGUID  The GUID associated with the location
     *
     * @return  The file to the runtime folder
     */
    public static File getAbsoluteRuntimeFile(String sGUID)
    {
        // The relative location starts with "/". On Windows the resulting File path uses
        // backslashes, unlike the String variant.
        return new File(EIBProperties.getInstallDir(), getRelativeRuntimeLocation(sGUID));
    }

    /**
     * Get the absolute path for the folder fot the runtime classes.
     *
     * @param   sGUID  The GUID associated with the location
     *
     * @return  The path to the runtime folder
     */
    public static String getAbsoluteRuntimeLocation(String sGUID)
    {
        // The regex "\\\\" matches one backslash, so every separator in the install dir becomes
        // "/". For example, "C:\melvirel" plus GUID "g1" gives "C:/melvirel/Web/xreport/runtime/g1/".
        return (EIBProperties.getInstallDir() + getRelativeRuntimeLocation(sGUID)).replaceAll("\\\\", "/");
    }

    /**
     * Get the relative path to the images folder
     *
     * @param   sGUID  The GUID associated with the location
     *
     * @return  The relative path to the images folder
     */
    public static String getRelativeImagePath(String sGUID)
    {
        // Relative paths keep their leading "/". A null GUID ends up as the literal segment
        // "null".
        return getRelativeRuntimeLocation(sGUID) + "images";
    }

    /**
     * Get the relative path to the file that contains the locales for the report.
     *
     * @param   sGUID  The GUID associated with the location
     *
     * @return  The relative path to the locales file
     */
    public static String getRelativeLocalePath(String sGUID)
    {
        return getRelativeRuntimeLocation(sGUID) + "locales";
    }

    /**
     * Get the relative path to the runtime class.
     *
     * @param   sGUID  The GUID associated with the location
     *
     * @return  The relative path to the runtime folder
     */
    public static String getRelativeRuntimeLocation(String sGUID)
    {
        // The GUID is inserted as it is and not checked. The trailing "/" lets callers append a
        // folder name directly.
        return "/Web/xreport/runtime/" + sGUID + "/";
    }

    /**
     * Get the XML store location for the given GUID.
     *
     * @param   sGUID  The GUID associated with the location
     *
     * @return  The XMLStore location
     */
    public static String getXMLStoreKey(String sGUID)
    {
        // Same shape as the runtime location, but under the XMLStore root. The trailing "/" marks
        // a folder key.
        return "/Melvirel/XReport/" + sGUID + "/";
    }
}
