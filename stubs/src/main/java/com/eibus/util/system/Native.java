// Stand-in for the host platform's native helpers: GUID creation and Base64 encoding.
package com.eibus.util.system;

import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

/**
 * GUID and Base64 helpers.
 */
public class Native
{
    /**
     * Creates a new random GUID.
     *
     * @return The GUID, in the form {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}.
     */
    public static String createGuid()
    {
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    /**
     * Encodes the first iLength bytes of the data as Base64 (no line breaks, padded).
     *
     * @param abData The data.
     * @param iLength The number of bytes to encode.
     * @return The Base64 characters.
     */
    public static char[] encodeBinBase64(byte[] abData, int iLength)
    {
        return Base64.getEncoder().encodeToString(Arrays.copyOf(abData, iLength)).toCharArray();
    }
}
