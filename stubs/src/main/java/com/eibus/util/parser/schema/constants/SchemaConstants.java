// Stand-in for the host platform's schema parser: names of the XML Schema built-in types.
package com.eibus.util.parser.schema.constants;

/**
 * The built-in XML Schema type names, each array sorted for binary search.
 */
public class SchemaConstants
{
    /**
     * The primitive types.
     */
    public static final String[] PRIMITIVEDATATYPES = {
        "NOTATION", "QName", "anyURI", "base64Binary", "boolean", "date", "dateTime", "decimal", "double",
        "duration", "float", "gDay", "gMonth", "gMonthDay", "gYear", "gYearMonth", "hexBinary", "string", "time"
    };

    /**
     * The derived types.
     */
    public static final String[] DERIVEDTYPES = {
        "ENTITIES", "ENTITY", "ID", "IDREF", "IDREFS", "NCName", "NMTOKEN", "NMTOKENS", "Name", "byte", "int",
        "integer", "language", "long", "negativeInteger", "nonNegativeInteger", "nonPositiveInteger",
        "normalizedString", "positiveInteger", "short", "token", "unsignedByte", "unsignedInt", "unsignedLong",
        "unsignedShort"
    };
}
