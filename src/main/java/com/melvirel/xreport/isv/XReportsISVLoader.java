/*
 * Publishes and removes reports when an ISV package is loaded or unloaded. For each report element
 * with a non-empty guid, load clears and recreates that report's runtime folder, creates its image
 * and locale folders, and passes the node and these paths to a new ReportPublisher. Unload walks
 * the same elements and only deletes each runtime folder. A folder failure throws XReportException
 * and ends the call, so later reports in the package are not processed.
 */
package com.melvirel.xreport.isv;

import com.melvirel.coe.util.FileUtils;
import com.melvirel.xreport.connector.XReportConnector;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.soap.ReportPublisher;
import com.melvirel.xreport.util.GUIDBasedUtils;
import com.eibus.contentmanagement.ISVContentManager;
import com.eibus.contentmanagement.ISVPackage;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.io.File;
import java.io.IOException;

/**
 * This class implements the callbacks that are invoked during ISV package loading and unloading
 */
public class XReportsISVLoader extends ISVContentManager
{
    /**
     * Explicit default constructor to instantiate the class
     */
    public XReportsISVLoader()
    {
        // Runs once for each loader instance, so it has run before any load or unload call on that
        // instance.
        XReportConnector.setJasperPropertiesFile();
    }
    
    /**
     * {@inheritDoc}
     * @throws Exception In case of any errors publishing the reports 
     */
    @Override
    public void load(ISVPackage isvp, int iContentNode, int iLoggingNode)
        throws Exception
    {
        int[] aiReports = Find.match(iContentNode, "fChild<report>");
        
        for (int iReportNode : aiReports)
        {
            String sGUID = Node.getAttribute(iReportNode, "guid", "");
            // Report elements without a guid attribute get the default empty string and are
            // skipped without error.
            if (sGUID.length() > 0)
            {
                // Create a new instance of the Report Publisher for each report
                ReportPublisher rp = new ReportPublisher(sGUID);
                
                // Create the folders for the report
                String sBaseXMLStoreKey = GUIDBasedUtils.getXMLStoreKey(sGUID);
                // The relative path goes to the publisher, while the absolute path is used only
                // for file system work here.
                String sCompiledReportPath = GUIDBasedUtils.getRelativeRuntimeLocation(sGUID);
                String sAbsoluteReportPath = GUIDBasedUtils.getAbsoluteRuntimeLocation(sGUID); 
                
                File fCompiledFile = new File(sAbsoluteReportPath);
                
                // Deleting first means a reload starts from an empty folder, so compiled templates
                // from an earlier load are not left behind.
                if (fCompiledFile.exists())
                {
                    try
                    {
                        // An IOException is wrapped with the folder's absolute path, which stops
                        // the loop for the remaining reports.
                        FileUtils.deleteRecursively(fCompiledFile);
                    }
                    catch (IOException e)
                    {
                        throw new XReportException(e, LogMessages.ERR_DELETING_PUBLISHED_FOLDER, fCompiledFile.getAbsolutePath());
                    }
                }
                
                // The exists check skips creation if the folder is still present after deletion,
                // so mkdirs is called only for a missing folder.
                if (!fCompiledFile.exists() && !fCompiledFile.mkdirs())
                {
                    throw new XReportException(LogMessages.ERR_CREATE_RUNTIME_FOLDER, fCompiledFile.getAbsolutePath());
                }
                
                File fImagePath = GUIDBasedUtils.getAbsoluteImageFile(sGUID);
                // mkdirs also returns false when the folder already exists, so an existing image
                // folder makes the load fail here.
                if (!fImagePath.mkdirs())
                {
                    throw new XReportException(LogMessages.ERR_CREATE_IMAGE_FOLDER);
                }
                
                File fLocalesPath = GUIDBasedUtils.getAbsoluteLocaleFile(sGUID);
                if (! fLocalesPath.mkdirs())
                {
                    throw new XReportException(LogMessages.ERR_CREATE_LOCALE_FOLDER);
                }
                
                XPathMetaInfo xmi = new XPathMetaInfo();
                // The prefix binding is passed unchanged to handleReport together with the paths.
                xmi.addNamespaceBinding("ns", "http://schemas.melvirel.com/xreport/util/1.0");
                
                // Call the report publisher to handle the report
                rp.handleReport(iReportNode, sBaseXMLStoreKey, 
                    sCompiledReportPath,
                    fImagePath.getAbsolutePath().replaceAll("\\\\", "/"), 
                    fLocalesPath.getAbsolutePath().replaceAll("\\\\", "/"), xmi, false);
            }
        }        
    }
    
    /**
     * {@inheritDoc}
     * @throws Exception In case of any errors removing the published reports 
     */
    @Override
    public void unload(ISVPackage isvp, int iContentNode, int iLoggingNode, boolean bOption)
        throws Exception
    {
        int[] aiReports = Find.match(iContentNode, "fChild<report>");
        
        for (int iReportNode : aiReports)
        {
            String sGUID = Node.getAttribute(iReportNode, "guid", "");
            if (sGUID.length() > 0)
            {
                // Delete the folder containing the compiled report templates
                String sAbsoluteReportPath = GUIDBasedUtils.getAbsoluteRuntimeLocation(sGUID);                
                File fCompiledFile = new File(sAbsoluteReportPath);
                
                // Only the runtime folder is removed here; a missing folder is skipped, and a
                // failed delete throws with the folder's path.
                if (fCompiledFile.exists())
                {
                    try
                    {
                        FileUtils.deleteRecursively(fCompiledFile);
                    }
                    catch (IOException e)
                    {
                        throw new XReportException(e, LogMessages.ERR_DELETING_PUBLISHED_FOLDER, fCompiledFile.getAbsolutePath());
                    }
                }                
            }
        }
    }    
}
