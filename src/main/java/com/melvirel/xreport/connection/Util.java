package com.melvirel.xreport.connection;

/**
 * Class represents utility functions.
 */
public class Util
{
    /**
     * Gets the Java equivalent field type from the Melvirel directory type. 
     * 
     * @param type Type in melvirel directory.
     * @return The corresponding Java type.
     */
    public static String getMelvirelFieldType(String type)
    {
        // A missing type is treated as a string.
        if (type == null)
        {
            return "java.lang.String";
        }
        // Java class names pass through unchanged, and an empty type maps to String. Binary data
        // stays its base64 text.
        if (type.equals("java.lang.String") || type.equals("string") || type.equals("")
                        || type.equals("base64Binary"))
        {
            return "java.lang.String";
        }
        if (type.equals("java.lang.Byte") || type.equals("byte") || type.equals("unsignedByte"))
        {
            return "java.lang.Byte";
        }
        if (type.equals("java.lang.Short") || type.equals("short") || type.equals("unsignedShort"))
        {
            return "java.lang.Short";
        }
        if (type.equals("java.lang.Integer") || type.equals("int") || type.equals("integer"))
        {
            return "java.lang.Integer";
        }
        if (type.equals("java.lang.Long") || type.equals("long"))
        {
            return "java.lang.Long";
        }
        if (type.equals("java.lang.Double") || type.equals("double"))
        {
            return "java.lang.Double";
        }
        if (type.equals("java.lang.Float") || type.equals("float"))
        {
            return "java.lang.Float";
        }
        if (type.equals("java.math.BigDecimal") || type.equals("decimal"))
        {
            return "java.math.BigDecimal";
        }
        if (type.equals("java.util.Date") || type.equals("dateTime"))
        {
            return "java.util.Date";
        }
        if (type.equals("java.lang.Boolean") || type.equals("boolean"))
        {
            return "java.lang.Boolean";
        }
        if (type.equals("java.math.BigDecimal") || type.equals("cy"))
        {
            return "java.math.BigDecimal";
        }
        
        // Unknown types are returned unchanged. For example, "time" stays "time".
        return type;

    }
    
    /**
     * Gets the CN value from the DN.
     * 
     * @param dn from which the CN is to be found out.
     * @return the CN.
     */
    public static String getCnFromDn(String dn)
    {
        // Example: "cn=reports,o=system" gives "reports". dn must contain '=' before its first
        // ','. With no comma, indexOf returns -1 and substring throws.
        return dn.substring(dn.indexOf("=") + 1, dn.indexOf(","));
    }
}
