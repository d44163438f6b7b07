// Stand-in for the platform's general helpers: stack trace text.
package com.melvirel.coe.util.general;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * General helpers.
 */
public class Util
{
    /**
     * Returns the stack trace of a throwable (with its causes) as text.
     *
     * @param tThrowable The throwable.
     * @return The stack trace.
     */
    public static String getStackTrace(Throwable tThrowable)
    {
        StringWriter swOut = new StringWriter();

        tThrowable.printStackTrace(new PrintWriter(swOut, true));
        return swOut.toString();
    }
}
