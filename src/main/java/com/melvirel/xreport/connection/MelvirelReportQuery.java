package com.melvirel.xreport.connection;

import com.melvirel.coe.util.exceptions.XMLWrapperException;
import com.melvirel.coe.util.xml.dom.NiceDOMWriter;
import com.melvirel.coe.util.xml.dom.XMLHelper;
import com.melvirel.xreport.exception.MelvirelException;
import com.melvirel.xreport.xml.DocumentObject;
import com.melvirel.xreport.xml.XPathObject;

import net.sf.jasperreports.engine.JRReport;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to retrieve the query information.
 */
public class MelvirelReportQuery
{
    /**
     * Holds the documentobject.
     */
    private static DocumentObject m_docObject = new DocumentObject();
    /**
     * The root dataset element.
     */
    private Element m_eDataSet = null;

    /**
     * The xpath of the tuple being returned. This can be specified in the Xpath field when svc set
     * is being designed.
     */
    private String m_sDataXPath = null;

    /**
     * Constructor for class with report object.
     * 
     * @param jrReport
     * @throws MelvirelException 
     */
    public MelvirelReportQuery(JRReport jrReport) throws MelvirelException
    {
        // Both the report and its query must be present, because getText() is called on the query
        // below.
        if (jrReport == null || jrReport.getQuery() == null)
        {
            throw new MelvirelException("No report or query found");
        }

        // Queries taken from a report are always parsed without namespace awareness.
        initialize(jrReport.getQuery().getText(), false);
    }

    /**
     * Gets the publishing guid of the current query
     * @return
     */
    public String getPublishingGUID()
    {
        // The GUID is an attribute on the dataset root, so it travels with getDatasetXML(). By DOM
        // rules this returns an empty string when the attribute is absent.
        return m_eDataSet.getAttribute("publishingguid");
    }
    
    /**
     * Sets the publishing guid for the current query.
     * @param sGUID
     */
    public void setPublishingGUID(String sGUID)
    {
        m_eDataSet.setAttribute("publishingguid", sGUID);
    }
    /**
     * Class constructor.
     * 
     * @param sQuery XML based query information.
     * @throws MelvirelException
     */
    public MelvirelReportQuery(String sQuery) throws MelvirelException
    {
        this(sQuery, false);
    }

    /**
     * Class constructor.
     * 
     * @param sQuery XML based query information.
     * @param bNamespaceAware True to keep the name spaces.
     * @throws MelvirelException
     */
    public MelvirelReportQuery(String sQuery, boolean bNamespaceAware) throws MelvirelException
    {
        // An empty query string is rejected before any parsing is attempted.
        if (sQuery == null || "".equals(sQuery))
        {
            throw new MelvirelException("No report or query found");
        }

        initialize(sQuery, bNamespaceAware);
    }

    /**
     * Returns the xpath where the tuple was found.
     * 
     * @return The xpath to tuple. For example // [local-name()=tuple].
     */
    public String getDataXPath()
    {
        return m_sDataXPath;
    }

    /**
     * Returns the data element methodname.
     * 
     * @return The method name.
     */
    public String getMethodName()
    {
        String sReturn = "";

        try
        {
            // A failed lookup is not reported; callers get an empty string instead.
            sReturn = XMLHelper.getData(m_eDataSet, "./commandtext/method/text()");
        }
        catch (XMLWrapperException e)
        {}

        return sReturn;
    }

    /**
     * Returns the data element namespace from the method.
     * 
     * @return The method namespace.
     */
    public String getMethodNamespace()
    {
        String sReturn = "";

        try
        {
            // As with getMethodName, a failed lookup yields an empty string.
            sReturn = XMLHelper.getData(m_eDataSet, "./commandtext/namespace/text()");
        }
        catch (XMLWrapperException e)
        {}

        return sReturn;
    }
    
    /**
     * Returns the namespace of the MethodSet.
     * 
     * @param dataSet The MEthodSet dataset
     * @return MethodSet namespace
     */
    public String getMethodSetNameSpace (Element dataSet)
    {
        // This reads the literal xmlns attribute of the element passed in, not of this query's
        // dataset. By DOM rules it is an empty string when absent.
        return dataSet.getAttribute("xmlns");
    }
    
    /**
     * Returns the node value associated with XPath
     * @param xPath XPath for which corresponding nodeValue needs to be found 
     * @return Node Value associated with XPath
     */
    public String getNodeValue(String xPath)
    {
        String sReturn = "";
        
        XPathObject xpathObj = new XPathObject (xPath);
        // The XPath is evaluated relative to the dataset root element.
        NodeList nodeList = xpathObj.selectNodeList(m_eDataSet);
        
        if(nodeList.getLength() > 0)
        {
            // Only the first match is used. DOM returns null here for element nodes, so xPath
            // should select a text or attribute node.
            sReturn = nodeList.item(0).getNodeValue();
        }
        
        return sReturn;
    }
    
    /**
     * Returns the data element parameters.
     * 
     * @return The parameters.
     */
    public Element [] getParameters()
    {
        Element [] aeReturn = null;

        // The * matches elements only, so the cast below cannot fail. The result holds the element
        // children of every datasetparameters node in the document.
        XPathObject xoXPath = new XPathObject("//datasetparameters/*");
        NodeList nl = xoXPath.selectNodeList(m_eDataSet);

        // The array is sized to the match count, so it is empty, never null, when there are no
        // parameters.
        aeReturn = new Element[nl.getLength()];
        for (int iCount = 0; iCount < aeReturn.length; iCount++)
        {
            aeReturn[iCount] = (Element) nl.item(iCount);
        }

        return aeReturn;
    }

    /**
     * Returns the dataset node.
     */
    public Node getReportDataSet()
    {
    	return m_eDataSet;
    }
    
    /**
     * Parse the string into XML document.
     * 
     * @param sQuery
     * @param bNamespaceAware
     * @throws MelvirelException
     */
    private void initialize(String sQuery, boolean bNamespaceAware) throws MelvirelException
    {
        if (!bNamespaceAware)
        {
            // This path uses the static DocumentObject shared by all instances. The
            // namespace-aware path builds a fresh document through XMLHelper.
            m_eDataSet = m_docObject.parse(sQuery).getDocumentElement();
        }
        else
        {
            m_eDataSet = XMLHelper.createDocumentFromXML(sQuery, bNamespaceAware).getDocumentElement();
        }

        // If the return value is null then the query is not a dataset.
        if (m_eDataSet == null || !"dataset".equals(m_eDataSet.getNodeName())) 
        {
            // getNodeName includes any prefix, so the root must be named exactly "dataset". For
            // example, "x:dataset" is rejected.
            throw new MelvirelException("Invalid dataset structure");
        }

        // Parse the dataset to find the xpath.
        XPathObject xpathObject = new XPathObject(".//commandtext/xpath");
        // The search covers descendants at any depth, and only the first commandtext/xpath match
        // is used.
        NodeList xpathList = xpathObject.selectNodeList(m_eDataSet);
        if (xpathList.getLength() != 0)
        {
            // The xpath element must have a child node holding the expression text.
            m_sDataXPath = xpathList.item(0).getFirstChild().getNodeValue();
        }
        else
        {
            // By default tuples are matched on local name, so any namespace prefix is accepted.
            m_sDataXPath = "//*[local-name()=\"tuple\"]";
        }
        
    }
    
    /***
     * Returns Dataset XML.
     * 
     * @return returns melvirel dataset XML.
     */
    public String getDatasetXML()
    {
    	// The output includes any publishing GUID set earlier through setPublishingGUID.
    	return NiceDOMWriter.compactWrite(m_eDataSet);
    }
}
