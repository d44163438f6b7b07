package com.melvirel.xreport.publish;

import com.melvirel.coe.util.xml.dom.NiceDOMWriter;
import com.melvirel.coe.util.xml.dom.XMLHelper;
import com.melvirel.coe.util.xml.dom.XPathHelper;
import com.melvirel.xreport.exception.MelvirelException;
import com.melvirel.xreport.util.BASE64Util;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a report that plays a central role in the upload process to Melvirel. All non-JRXML objects
 * are base64 encoded and put into a "message". This message is then sent to the server, so that it can be processed
 * without needing communication which each objects.
 * 
 * 
 */
public class ReportWrapper
{
    /**
     * A report forms a tree: its subreports are ReportWrappers with their own images, locales and
     * subreports.
     */
    private ArrayList<ImageWrapper> m_alImages = new ArrayList<ImageWrapper>();
    private ArrayList<LocaleWrapper> m_alLocales = new ArrayList<LocaleWrapper>();
    private ArrayList<ReportWrapper> m_alSubReports = new ArrayList<ReportWrapper>();
    private Element m_eJRXML;
    private File m_fWorkingFolder;
    private ILogger m_lLog;
    private String m_sFilename;
    private String m_sReportName;
    private IWrapperCallback m_wcCallback;

    /**
     * Creates one instance of {@link ReportWrapper}
     * 
     * @param lLog
     * @param eJRXML
     */
    public ReportWrapper(ILogger lLog, Element eJRXML)
    {
        m_lLog = lLog;
        m_eJRXML = eJRXML;
        // The name attribute becomes the .jrxml file name on save and the placeholder text of
        // subreport expressions.
        m_sReportName = eJRXML.getAttribute("name");
    }

    /**
     * Creates one instance of {@link ReportWrapper}
     * 
     * @param eJRXML
     * @param lLog
     * @param wcCallback
     */
    public ReportWrapper(Element eJRXML, ILogger lLog, IWrapperCallback wcCallback)
    {
        // The callback is only set here; it is needed when a subreport file cannot be found next
        // to the report.
        this(lLog, eJRXML);
        m_wcCallback = wcCallback;
    }

    /**
     * Reads the details of the report from a file location
     * 
     * @param sJRXMLLocation
     * @param lLog
     * @param wcCallback
     * @return the {@link ReportWrapper} containing the report details
     * @throws MelvirelException
     */
    public static ReportWrapper getReportData(String sJRXMLLocation, ILogger lLog, IWrapperCallback wcCallback)
        throws MelvirelException
    {
        ReportWrapper rdReturn = null;

        File fTemp = new File(sJRXMLLocation);

        if (!fTemp.exists())
        {
            throw new MelvirelException("File " + sJRXMLLocation + " not found.");
        }

        Document dDoc = null;
        try
        {
            dDoc = XMLHelper.createDocumentFromStream(new FileInputStream(fTemp), true);
        }
        catch (Exception e)
        {
            throw new MelvirelException("Could not parse file " + sJRXMLLocation + " into XML.", e);
        }

        rdReturn = new ReportWrapper(dDoc.getDocumentElement(), lLog, wcCallback);
        try
        {
            // The filename must be set before parsing because it fixes the working folder that
            // images, locales and subreports are resolved against.
            rdReturn.setFilename(fTemp.getCanonicalPath());
        }
        catch (IOException e)
        {
            rdReturn.setFilename(fTemp.getAbsolutePath());
        }

        // Now find all the embedded objects from the JRXML report
        rdReturn.parseDependentObjects();

        return rdReturn;
    }

    /**
     * Retrieve the report from the XML
     * 
     * @param eSource
     * @param lLog
     * @return the {@link ReportWrapper} containing the report details
     * @throws MelvirelException
     */
    public static ReportWrapper parseDataFromXML(Element eSource, ILogger lLog)
        throws MelvirelException
    {
        ReportWrapper rdReturn = null;

        // Only a report element is accepted, matching the structure written by
        // DOMWrapperHandler.dumpReportWrapperToXML.
        if ((eSource != null) && eSource.getNodeName().equals("report"))
        {
            try
            {
                // /report/jrxml/jasperReport
                Element eJRXML = (Element) XPathHelper.selectSingleNode(eSource,
                                "./jrxml/jasperReport");

                // Reports built from XML have no callback, filename or working folder, only the
                // content carried in the message.
                rdReturn = new ReportWrapper(lLog, eJRXML);

                // Load the images from the XML
                NodeList nlImages = XPathHelper.selectNodeList(eSource, "./images/image");

                for (int iCount = 0; iCount < nlImages.getLength(); iCount++)
                {
                    Element eImage = (Element) nlImages.item(iCount);
                    String sImageName = XMLHelper.getData(eImage, "./name/text()");
                    String sImageContent = XMLHelper.getData(eImage, "./content/text()");

                    rdReturn.addImageWrapper(new ImageWrapper(sImageName, sImageContent));
                }

                // Load the locales too
                NodeList nlLocales = XPathHelper.selectNodeList(eSource, "./locales/locale");

                for (int iCount = 0; iCount < nlLocales.getLength(); iCount++)
                {
                    Element eLocale = (Element) nlLocales.item(iCount);
                    String sLocaleName = XMLHelper.getData(eLocale, "./name/text()");
                    String sLocaleContent = XMLHelper.getData(eLocale, "./content/text()");

                    rdReturn.addLocaleWrapper(new LocaleWrapper(sLocaleName, sLocaleContent));
                }
                
                // Load the subreports too
                NodeList nlSubReports = XPathHelper.selectNodeList(eSource, "./subreports/report");

                for (int iCount = 0; iCount < nlSubReports.getLength(); iCount++)
                {
                    Element eSubReport = (Element) nlSubReports.item(iCount);

                    // Nested report elements are read recursively; a MelvirelException from a nested
                    // level is rethrown unchanged below.
                    rdReturn.addReportWrapper(parseDataFromXML(eSubReport, lLog));
                }

            }
            catch (Exception e)
            {
                if (e instanceof MelvirelException)
                {
                    throw (MelvirelException) e;
                }
                else
                {
                    throw new MelvirelException("Error parsing report object");
                }
            }
        }
        else
        {
            throw new MelvirelException("The source tag must be filled with a tag with root tag <report>.");
        }

        return rdReturn;
    }

    /**
     * Add an image to the dependency list
     * 
     * @param iwImage - The image to add
     */
    public void addImageWrapper(ImageWrapper iwImage)
    {
        // The logger must be non-null; every add method uses it.
        if (m_lLog.isDebugEnabled())
        {
            m_lLog.debug("Going to add image " + iwImage.getImageName());
        }
        m_alImages.add(iwImage);
    }

    /**
     * Add a locale to the dependency list
     * 
     * @param lwLocale - The locale object to add
     */
    public void addLocaleWrapper(LocaleWrapper lwLocale)
    {
        if (m_lLog.isDebugEnabled())
        {
            m_lLog.debug("Going to add locale " + lwLocale.getLocale());
        }
        m_alLocales.add(lwLocale);
    }

    /**
     * Add a subreport to the dependency list
     * 
     * @param rwReport
     */
    public void addReportWrapper(ReportWrapper rwReport)
    {
        if (m_lLog.isDebugEnabled())
        {
            m_lLog.debug("Going to add report " + rwReport.getReportName());
        }
        m_alSubReports.add(rwReport);
    }

    public String getFilename()
    {
        return m_sFilename;
    }

    public Iterator<ImageWrapper> getImages()
    {
        return m_alImages.iterator();
    }

    public Element getJRXML()
    {
        return m_eJRXML;
    }

    public String getLocaleBaseName()
    {
        // DOM returns an empty string when the attribute is absent, which makes parseI18NObjects
        // skip locale loading.
        return m_eJRXML.getAttribute("resourceBundle");
    }

    public Iterator<LocaleWrapper> getLocales()
    {
        return m_alLocales.iterator();
    }

    public String getReportName()
    {
        return m_sReportName;
    }

    public Iterator<ReportWrapper> getSubReports()
    {
        return m_alSubReports.iterator();
    }

    public File getWorkingFolder()
    {
        return m_fWorkingFolder;
    }

    /**
     * This method searches all possible images, i18n files and subreports for the report
     * 
     * @throws MelvirelException
     */
    public void parseDependentObjects()
        throws MelvirelException
    {
        try
        {
            if (m_lLog.isDebugEnabled())
            {
                m_lLog.debug("Going to parse image objects for report " + getReportName());
            }
            // Images are parsed first; this rewrites their expressions in the JRXML to point into
            // the images folder.
            parseImageObjects();

            if (m_lLog.isDebugEnabled())
            {
                m_lLog.debug("Going to parse i18n objects for report " + getReportName());
            }
            parseI18NObjects();
            
            if (m_lLog.isDebugEnabled())
            {
                m_lLog.debug("Going to parse subreport objects for report " + getReportName());
            }

            parseSubReports();
        }
        catch (MelvirelException ce)
        {
            // MelvirelExceptions pass through unchanged; anything else is wrapped with its cause.
            throw ce;
        }
        catch (Exception e)
        {
            throw new MelvirelException("Error parsing dependent objects.", e);
        }
    }

    /**
     * This method stores a {@link ReportWrapper} to a file system
     * 
     * @param fBaseFolder
     * @throws MelvirelException
     */
    public void saveReportToFileSystem(File fBaseFolder)
        throws MelvirelException
    {
        // Save the images
        File fImage = new File(fBaseFolder, "images");
        // Images are saved under "images", the same prefix parseImageObjects writes into the image
        // expressions.
        if (!fImage.exists())
        {
            fImage.mkdirs();
        }
        for (ImageWrapper iw : m_alImages)
        {
            // Image names are file base names, so two images with the same base name end up at the
            // same path.
            BASE64Util.saveEncodedFileContent(resolveInFolder(fImage, iw.getImageName()), iw.getContent());
        }

        // Save the locales too
        for (LocaleWrapper lw : m_alLocales)
        {
            String sLocaleID = lw.getLocale();
            // "default" maps back to the bare base name, e.g. base "msgs" gives msgs.properties,
            // and locale "nl_NL" gives msgs_nl_NL.properties.
            if ("default".equals(sLocaleID))
            {
                sLocaleID = "";
            }
            else
            {
                sLocaleID = "_" + sLocaleID;
            }

            String sFilename = getLocaleBaseName() + sLocaleID + ".properties";

            BASE64Util.saveEncodedFileContent(resolveInFolder(fBaseFolder, sFilename), lw.getContent());
        }
        
        // Save the subreports themself
        for (ReportWrapper rw : m_alSubReports)
        {
            // Subreports are saved into the same base folder as this report, so their images and
            // locales share its images folder.
            rw.saveReportToFileSystem(fBaseFolder);
            
            try
            {
                // Quote the name so that an apostrophe in it does not break the XPath literal
                String sName = rw.getReportName();
                String sLiteral = sName.indexOf('\'') < 0 ? "'" + sName + "'" : "\"" + sName + "\"";

                // Change the subreport expression
                Node nExpression = XPathHelper.selectSingleNode(m_eJRXML, ".//subreport/subreportExpression[.=" + sLiteral + "]");
                
                // selectSingleNode changes one node per pass; a subreport referenced twice has two
                // wrappers, and the first rewritten node no longer matches, so the next pass finds
                // the second.
                if (nExpression != null)
                {
                    // We can change it
                    String sNewExpression = "$P{SUBREPORT_DIR} + \"" + rw.getReportName() + ".jasper\"";
                    
                    while (nExpression.getFirstChild() != null)
                    {
                        nExpression.removeChild(nExpression.getFirstChild());
                    }
                    
                    nExpression.appendChild(nExpression.getOwnerDocument().createCDATASection(sNewExpression));
                }
            }
            catch (TransformerException e)
            {
                throw new MelvirelException("Error finding subreport expression", e);
            }
        }

        // Save the report
        String sJRXMLFilename = getReportName() + ".jrxml";

        File fJRXMLFile = resolveInFolder(fBaseFolder, sJRXMLFilename);

        // Written only after the subreport expressions above are rewritten, so the saved file
        // contains the new expressions.
        String sContent = NiceDOMWriter.write(m_eJRXML, 4, true, true, true);

        FileOutputStream fos = null;
        try
        {
            // Overwrites any existing file rather than appending.
            fos = new FileOutputStream(fJRXMLFile, false);
            fos.write(sContent.getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            throw new MelvirelException("Error saving file " + sJRXMLFilename);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {

                }
            }
        }
    }

    public void setFilename(String sFilename)
    {
        m_sFilename = sFilename;
        // getReportData always passes a canonical or absolute path, so the parent folder is
        // non-null there.
        m_fWorkingFolder = new File(sFilename).getParentFile();
    }

    /**
     * Resolves a file name within the given folder and makes sure it does not point outside that folder
     * 
     * @param fFolder
     * @param sName
     * @return the resolved file
     * @throws MelvirelException
     */
    private static File resolveInFolder(File fFolder, String sName)
        throws MelvirelException
    {
        File fFile = new File(fFolder, sName);
        try
        {
            // A null folder resolves against the process working directory.
            String sBase = (fFolder == null ? new File("") : fFolder).getCanonicalPath();
            // The trailing separator keeps a sibling such as "/base2/x" from passing as inside
            // "/base".
            String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
            // Names that climb out of the folder with ".." are rejected after canonicalisation.
            if (!fFile.getCanonicalPath().startsWith(sPrefix))
            {
                throw new MelvirelException("File " + sName + " is outside folder " + sBase);
            }
        }
        catch (IOException e)
        {
            throw new MelvirelException("Error resolving file " + sName, e);
        }
        return fFile;
    }

    /**
     * Returns the pattern of the files of a resource bundle, such as msgs.properties and msgs_nl_NL.properties. Group
     * 1 holds the locale part ("_nl_NL"), if any.
     * 
     * @param sBaseName The base name of the bundle.
     * @return The pattern.
     */
    public static Pattern getLocaleFilePattern(String sBaseName)
    {
        return Pattern.compile("^" + sBaseName + "(_([^_]+)(_([^_]+)){0,1}){0,1}\\.properties$");
    }

    /**
     * This method reads all the i18n files once the resourceBundle tag has been filled in.
     * 
     * @throws MelvirelException
     */
    private void parseI18NObjects()
        throws MelvirelException
    {
        String sBaseName = getLocaleBaseName();

        if (sBaseName != null && sBaseName.length() > 0)
        {
            // We have found our base name
            // Now find all the files that have this name in their proper structure
            final Pattern pPattern = getLocaleFilePattern(sBaseName);

            String[] asFiles = m_fWorkingFolder.list(new FilenameFilter()
            {
                @Override
                public boolean accept(File fDir, String sName)
                {
                    return pPattern.matcher(sName).find();
                }
            });

            for (String sLocaleFile : asFiles)
            {
                Matcher m = pPattern.matcher(sLocaleFile);

                if (m.find())
                {
                    // Extract the language information
                    String sLocale = m.group(1);

                    // For example, "msgs_nl_NL.properties" gives group "_nl_NL" and locale
                    // "nl_NL"; "msgs.properties" has no group and becomes "default".
                    if ((sLocale != null) && (sLocale.length() != 0))
                    {
                        sLocale = sLocale.substring(1);
                    }
                    else
                    {
                        sLocale = "default";
                    }

                    // Read this properties file and store that into a locale object
                    File fLocaleFile = new File(m_fWorkingFolder, sLocaleFile);
                    String sContent = BASE64Util.getEncodedFileContent(fLocaleFile);
                    LocaleWrapper lw = new LocaleWrapper(fLocaleFile, sLocale, sContent);
                    addLocaleWrapper(lw);
                }
            }
        }
    }

    /**
     * This method reads all the embedded images from the JRXML file and adds them to the image list
     * 
     * @throws TransformerException
     * @throws MelvirelException
     */
    private void parseImageObjects()
        throws TransformerException, MelvirelException
    {
        // First find the images
        NodeList nlImages = XPathHelper.selectNodeList(m_eJRXML, ".//image/imageExpression");

        if (nlImages.getLength() > 0)
        {
            if (m_lLog.isDebugEnabled())
            {
                m_lLog.debug("Extracting " + nlImages.getLength() + " images");
            }

            for (int iCount = 0; iCount < nlImages.getLength(); iCount++)
            {
                Element eJRImage = (Element) nlImages.item(iCount);
                String sType = eJRImage.getAttribute("class");
                if ((sType == null) || (sType.length() == 0))
                {
                    sType = "java.lang.String";
                }

                // Only read the node values if the expression has text content
                Node nData = null;

                nData = XPathHelper.selectSingleNode(eJRImage, "./text()");

                // Only expressions with text content are read; empty image expressions are
                // skipped.
                if ((nData != null) && (nData.getNodeValue() != null))
                {
                    String sFullFilePath = eJRImage.getFirstChild().getNodeValue();

                    // Images referenced by http, https or ftp URL are left as they are and are not
                    // embedded.
                    if ((sFullFilePath.indexOf("http://") == -1)
                                    && (sFullFilePath.indexOf("ftp://") == -1)
                                    && (sFullFilePath.indexOf("https://") == -1))
                    {
                        // Remove double quotes from the beginning and end of the string
                        sFullFilePath = sFullFilePath.replaceAll("^\\s*\"(.+)\"\\s*$", "$1");
 
                        // Normalize backslashes to forward slashes
                        sFullFilePath = sFullFilePath.replaceAll("\\\\", "/");
                        
                        File fRealFile = null;
                        try
                        {
                            // Relative paths are resolved against the report's working folder
                            // first.
                            fRealFile = PublishUtils.getProperFile(sFullFilePath,
                                            getWorkingFolder().getAbsolutePath());
                        }
                        catch (FileNotFoundException e)
                        {
                            throw new MelvirelException("Error finding file " + sFullFilePath, e);
                        }

                        String sBasicFilename = fRealFile.getName();

                        // Retrieve the content
                        String sBASE64FileContent = BASE64Util
                                        .getEncodedFileContent(fRealFile);

                        // Store this wrapper
                        ImageWrapper iwImage = new ImageWrapper(eJRImage, sFullFilePath, fRealFile
                                        .getAbsoluteFile(), sBasicFilename, sBASE64FileContent);

                        // The expression is rewritten only after the wrapper holds the resolved
                        // file, so the original path is still stored in the wrapper.
                        addImageWrapper(iwImage);

                        // Now change the expression in the image
                        iwImage.changeExpression("images");
                    }
                }
            }
        }
    }

    /**
     * This method parses all the subreports and creates sub {@link ReportWrapper} objects
     * 
     * @throws TransformerException
     * @throws MelvirelException
     */
    private void parseSubReports()
        throws TransformerException, MelvirelException
    {
        // First find the subreports
        NodeList nlSubReports = XPathHelper.selectNodeList(m_eJRXML,
                        ".//subreport/subreportExpression");

        if (nlSubReports.getLength() > 0)
        {
            if (m_lLog.isDebugEnabled())
            {
                m_lLog.debug("Extracting " + nlSubReports.getLength() + " subreports");
            }

            for (int iCount = 0; iCount < nlSubReports.getLength(); iCount++)
            {
                Element eSubReport = (Element) nlSubReports.item(iCount);
                // Each subreportExpression must have text content; an empty one has no text node
                // here.
                String sSubReportExpression = XPathHelper.selectSingleNode(eSubReport, "./text()")
                                .getNodeValue();

                // The subreport can either have a direct filename according to JasperReports standards, but often enough we also see an expression
                File fSubReport = null;
                String sSubReportName = null;
                // Only a '+' after the first character marks an expression; a leading '+' is
                // treated as a plain file name.
                if (sSubReportExpression.indexOf("+") > 0)
                {
                    // We have an expression. To be able to guess the possible subreport, we take the part after the
                    // '+' and strip out quotes, turning a .jasper reference into the .jrxml file name
                    String sTemp = sSubReportExpression
                                    .substring(sSubReportExpression.indexOf('+') + 1);
                    sTemp = sTemp.replaceAll("\"", "").trim();
                    // For example, $P{SUBREPORT_DIR} + "sub.jasper" gives "sub.jrxml" in the
                    // working folder.
                    sTemp = sTemp.replaceAll("(.+)\\.jasper$", "$1.jrxml");

                    fSubReport = new File(m_fWorkingFolder, sTemp);
                    sSubReportName = fSubReport.getName();
                }
                else
                {
                    String sTemp = sSubReportExpression.replaceAll("\"", "");

                    // Doubled backslashes from the string literal are collapsed into one; this
                    // branch keeps the file extension as written.
                    sTemp = sTemp.replaceAll("\\\\{2}", "\\\\");
                    if (FilenameUtils.getPrefix(sTemp).length() == 0)
                    {
                        fSubReport = new File(m_fWorkingFolder, sTemp);
                    }
                    else
                    {
                        fSubReport = new File(sTemp);
                    }
                    
                    sSubReportName = fSubReport.getName();
                }

                String sSubReportPath = null;
                
                if (fSubReport.exists())
                {
	                try
	                {
	                    sSubReportPath = fSubReport.getCanonicalPath();
	                }
	                catch (IOException e)
	                {
	                	sSubReportPath = fSubReport.getAbsolutePath();
	                }
                }
                else
                {
                    // We cannot find this subreport, so perhaps it has been loaded from a *.jar file or unzipped?
                	// Call the callback method to make sure
                    sSubReportPath = m_wcCallback.getSubreportFilepath(sSubReportName, this);
                }
                
                // Now retrieve the report details
                ReportWrapper rwSubReport = getReportData(sSubReportPath, m_lLog, m_wcCallback);

                addReportWrapper(rwSubReport);
                
                // We also need to now replace the expression in the JRXML to actually allow for the subreports to be changed as well.
                // First remove the subreport expression, and replace it with the new content
                while (eSubReport.getFirstChild() != null)
                {
                    eSubReport.removeChild(eSubReport.getFirstChild());
                }
                
                // The bare subreport name is left as a placeholder that saveReportToFileSystem
                // later looks up and replaces with a SUBREPORT_DIR expression.
                eSubReport.appendChild(eSubReport.getOwnerDocument().createCDATASection(rwSubReport.getReportName()));
            }
        }
    }
}
