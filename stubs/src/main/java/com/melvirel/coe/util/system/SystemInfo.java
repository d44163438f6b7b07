// Stand-in for the platform's system information helper: Java and OS details for the log.
package com.melvirel.coe.util.system;

/**
 * Describes the running Java and operating system.
 */
public class SystemInfo
{
    /**
     * Returns the Java version, vendor and home, the operating system, the processor count and the
     * maximum heap size, one per line.
     *
     * @return The description.
     */
    public static String getSystemInformation()
    {
        Runtime rRuntime = Runtime.getRuntime();

        return "Java version: " + System.getProperty("java.version") + "\n"
                + "Java vendor: " + System.getProperty("java.vendor") + "\n"
                + "Java home: " + System.getProperty("java.home") + "\n"
                + "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")\n"
                + "Processors: " + rRuntime.availableProcessors() + "\n"
                + "Max memory: " + rRuntime.maxMemory() / (1024 * 1024) + " MB";
    }
}
