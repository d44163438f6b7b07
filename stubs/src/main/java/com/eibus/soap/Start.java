// Stand-in for the host platform's start: runs the XReport connector in a SOAP processor for the given requests and packages.
package com.eibus.soap;

import com.eibus.connector.nom.Connector;
import com.eibus.contentmanagement.ISVContentManager;
import com.eibus.contentmanagement.ISVPackage;
import com.eibus.management.IManagedComponent;
import com.eibus.management.ManagedComponent;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.melvirel.xreport.connector.XReportConnector;
import com.melvirel.xreport.util.XReportProperties;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

/**
 * Starts the XReport connector and runs the arguments in order: a SOAP request envelope file is
 * sent through the bus and its response envelope printed; {@code --load <file>} and
 * {@code --unload <file>} run an xreports content file through the ISV installer. At the end it
 * prints the connector's counters to stderr; the JVM ends when the last scheduled report run is done.
 * <p>
 * Settings: install.dir (default target/install under the working folder), bus.user, ldap.root.
 */
public class Start
{
    /**
     * Runs the connector.
     *
     * @param asArgs Request envelope files, and --load/--unload followed by a content file.
     * @throws Exception When the connector cannot start or a content file cannot be installed.
     */
    public static void main(String[] asArgs) throws Exception
    {
        prepareInstallFolder();
        // The platform runs the connector with the shared locale folder on its class path; scheduled
        // runs and report fills inherit it from this thread.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {
                new File(XReportProperties.getLocalePath()).toURI().toURL() },
                Thread.currentThread().getContextClassLoader()));

        ApplicationConnector acConnector = new XReportConnector();
        Processor pProcessor = new Processor(acConnector);
        IManagedComponent mcComponent = acConnector.createManagedComponent();
        acConnector.open(pProcessor);

        Document dDocument = pProcessor.getDocument();
        for (int i = 0; i < asArgs.length; i++)
        {
            if ("--load".equals(asArgs[i]) || "--unload".equals(asArgs[i]))
            {
                install("--load".equals(asArgs[i]), asArgs[++i], dDocument);
            }
            else
            {
                int iRequest = dDocument.load(asArgs[i]);
                int iResponse = Connector.getInstance("Start").sendAndWait(iRequest);
                System.out.println(Node.writeToString(iResponse, true));
                Node.delete(iResponse);
                Node.delete(iRequest);
            }
        }

        System.err.println(((ManagedComponent) mcComponent).getCounterReport());
    }

    /**
     * Sets install.dir when missing, and puts xreport/xreport.properties and the connector's shared
     * locale folder xreport/lib/locales into the install folder.
     */
    private static void prepareInstallFolder() throws Exception
    {
        if (System.getProperty("install.dir") == null)
        {
            System.setProperty("install.dir", new File("target/install").getAbsolutePath());
        }
        new File(XReportProperties.getLocalePath()).mkdirs();
        File fProperties = new File(EIBProperties.getInstallDir(), "xreport/xreport.properties");
        if (!fProperties.exists())
        {
            fProperties.getParentFile().mkdirs();
            try (InputStream isProperties = Start.class.getResourceAsStream("/xreport/xreport.properties"))
            {
                Files.copy(isProperties, fProperties.toPath());
            }
        }
    }

    /**
     * The ISV installer: runs the xreports element of the file through the class named by its
     * loader attribute.
     */
    private static void install(boolean bLoad, String sFile, Document dDocument) throws Exception
    {
        int iRoot = dDocument.load(sFile);
        int iContent = "xreports".equals(Node.getLocalName(iRoot)) ? iRoot : Find.firstMatch(iRoot, "?<xreports>");
        ISVContentManager cmLoader = (ISVContentManager) Class.forName(Node.getAttribute(iContent, "loader"))
                .getDeclaredConstructor().newInstance();
        int iLog = dDocument.createElement("log");
        if (bLoad)
        {
            cmLoader.load(new ISVPackage(), iContent, iLog);
        }
        else
        {
            cmLoader.unload(new ISVPackage(), iContent, iLog, false);
        }
        System.err.println((bLoad ? "Loaded " : "Unloaded ") + sFile);
        Node.delete(iLog);
        Node.delete(iRoot);
    }
}
