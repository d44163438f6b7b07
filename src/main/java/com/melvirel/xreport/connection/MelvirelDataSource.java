package com.melvirel.xreport.connection;

import com.melvirel.coe.util.xml.dom.XMLHelper;
import com.melvirel.xreport.CustomParameters;
import com.melvirel.xreport.xml.XPathObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.fill.JRFillParameter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * MelvirelDataSource represents a data source for running JasperReports off a Web Service. It is a
 * JR data source, so JasperReports can expect to get a fully populated object that can be used to
 * print and export to any supported format.
 */
public class MelvirelDataSource implements JRDataSource
{
    /** Data type for Integer. */
    private static final String              INTEGER           = "java.lang.Integer";
    /** Data type for SQL Timestamp. */
    private static final String              TIMESTAMP         = "java.sql.Timestamp";
    /** Data type for BigDecimal. */
    private static final String              BIGDECIMAL        = "java.math.BigDecimal";
    /** Data type for Byte. */
    private static final String              BYTE              = "java.lang.Byte";
    /** Data type for Short. */
    private static final String              SHORT             = "java.lang.Short";
    /** Data type for Long. */
    private static final String              LONG              = "java.lang.Long";
    /** Data type for Double. */
    private static final String              DOUBLE            = "java.lang.Double";
    /** Data type for Float. */
    private static final String              FLOAT             = "java.lang.Float";
    /** Data type for Date. */
    private static final String              DATE              = "java.util.Date";
    /** Data type for Boolean. */
    private static final String              BOOLEAN           = "java.lang.Boolean";

    /** The connection used to send the request. */
    private MelvirelConnection                 m_ccConnection;

    /**
     * This flag indicates whether the incoming data has been initialized with the request or not.
     */
    private boolean                          m_bInitialized    = false;

    /**
     * Index of the next node to select from m_nlFields.
     */
    private int                              m_iCurrentFieldIndex = 0;
    /**
     * This node holds the pointer to the current result returned by the WebService.
     */
    private Node                             m_nCurrentField   = null;

    /** The parameters. */
    private HashMap                          m_hmParameters;
    /** The list of nodes to be returned as data. */
    private NodeList                         m_nlFields;

    /** The query string. */
    private String                           m_sQueryString;

    /**
     * Constructs a new instance.
     */
    public MelvirelDataSource()
    {
    }

    /**
     * Constructs a new instance of this class.
     *
     * @param  melvirelConnection the melvirel connection
     * @param  queryString the query string
     * @param  parameters the parameters
     */
    public MelvirelDataSource(MelvirelConnection melvirelConnection, String queryString, HashMap parameters)
    {
        m_ccConnection = melvirelConnection;
        m_sQueryString = queryString;
        m_hmParameters = parameters;
    }

    /**
     * This method returns the current node that iReport is currently pointing to. This method is
     * here to allow for subreports which may require a certain node to be set as current before
     * running the report.
     *
     * @return  The Node that represents the current record.
     */
    public Node getCurrentNode()
    {
        return this.m_nCurrentField;
    }

    /**
     * This method called by report server to get the data for a particular field from this current
     * record
     *
     * @param   jrField The field for which the data is requested.
     *
     * @return  The object with the data.
     *
     * @throws  JRException Thrown if an error occurs when trying to get data.
     *
     * @see     net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
     */
    public Object getFieldValue(JRField jrField) throws JRException
    {
        // Only valid after next() has returned true. Before the first call, or past the last
        // record, this throws.
        if (this.m_nCurrentField == null)
            throw new JRException("Current node is not valid in getFieldValue");

        String expression;
        Object returnValue = null;

        expression = jrField.getDescription();
        // The field description is an XPath that is evaluated relative to the current record node.
        XPathObject xpathObject = new XPathObject(expression);

        // Select the nodes the description points to.
        NodeList fieldNodes = xpathObject.selectNodeList(m_nCurrentField);

        // Exactly one match yields a converted value. Zero or several matches yield the first
        // matching node itself, and with zero matches NodeList.item(0) returns null.
        if (fieldNodes.getLength() == 1)
        {
            // Only the first child is read. If it is an element and not text, getNodeValue returns
            // null for it.
            Node firstChild = fieldNodes.item(0).getFirstChild();

            // Report specifies one node from which text needs to be obtained.
            if (firstChild != null)
            {
                // Report writer wants specific details from the node.
                returnValue = firstChild.getNodeValue();
            }
            else
            {
                // An empty element becomes "", which the numeric, timestamp and date conversions
                // below reject, so those field types get null.
                returnValue = "";
            }

            // A class name that matches none of the branches below leaves the value as the raw
            // text string.
            String className = Util.getMelvirelFieldType(jrField.getValueClassName());
            // For int, long, byte, short, Double, Float, Date and Boolean
            // Class names, we expect a wholesome element like <amount>100</amount> or <currency>Euro</currency>.
            try
            {
                // The compare ignores case, so "JAVA.LANG.INTEGER" is handled the same as the
                // canonical name.
                if (className.equalsIgnoreCase(INTEGER))
                {
                    // Trying to cast the returnValue to an Integer type.

                    returnValue = Integer.valueOf(returnValue.toString());

                }
                else if (className.equalsIgnoreCase(TIMESTAMP))
                {
                    // Trying to cast the returnValue to an Timestamp type.
                    returnValue = Timestamp.valueOf(returnValue.toString());

                }
                else if (className.equalsIgnoreCase(BIGDECIMAL))
                {
                    // Trying to cast the returnValue to an BigDecimal type.
                    returnValue = new BigDecimal(returnValue.toString());

                }
                else if (className.equalsIgnoreCase(BYTE))
                {
                    returnValue = Byte.valueOf(returnValue.toString());

                }
                else if (className.equalsIgnoreCase(SHORT))
                {
                    returnValue = Short.valueOf(returnValue.toString());

                }
                else if (className.equalsIgnoreCase(LONG))
                {
                    returnValue = Long.valueOf(returnValue.toString());

                }
                else if (className.equalsIgnoreCase(DOUBLE))
                {
                    returnValue = Double.valueOf(returnValue.toString());

                }
                else if (className.equalsIgnoreCase(FLOAT))
                {
                    returnValue = Float.valueOf(returnValue.toString());

                }
                else if (className.equalsIgnoreCase(DATE))
                {
                    // Trying to cast the returnValue to an util.Date type.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    returnValue = dateFormat.parse(returnValue.toString());

                }
                else if (className.equalsIgnoreCase(BOOLEAN))
                {
                    // Boolean.valueOf never throws. Any text other than "true" in any case,
                    // including "", gives false.
                    returnValue = Boolean.valueOf(returnValue.toString());
                }
            }
            catch (Exception e)
            {
                // Data that cannot be converted to the field type is returned as null.
                returnValue = null;
            }
        }
        else
        { // Return back the Node.
            returnValue = fieldNodes.item(0);
        }
        return returnValue;
    }

    /**
     * Moves the internal cursor of this class to the next record.
     *
     * @return  true if the cursor has moved to the "next" position, false if it didn't.
     *
     * @throws  JRException if the data cannot be retrieved.
     */
    public boolean next() throws JRException
    {
        // The web service is called only on the first next(), not at construction time.
        if (!m_bInitialized)
        {
            // Run the query on the first access.
            initialize();
        }

        // NodeList.item returns null past the end, which ends the iteration. The index is never
        // reset, so the records can be walked only once per instance.
        m_nCurrentField = m_nlFields.item(m_iCurrentFieldIndex);
        m_iCurrentFieldIndex++;

        return m_nCurrentField != null;
    }

    /**
     * Replaces the given parent's value with the new value.
     *
     * @param  sProperValue The new value that needs to be set.
     * @param  nParent The node under which the old value needs to be removed.
     */
    private void changeTemplate(String sProperValue, Node nParent)
    {
        // Remove the old nodes from the request node.
        while (nParent.getFirstChild() != null)
        {
            // All children are removed, elements included, so the node ends up holding exactly one
            // text node with the new value.
            nParent.removeChild(nParent.getFirstChild());
        }

        // Point to the new value.
        nParent.appendChild(nParent.getOwnerDocument().createTextNode(sProperValue));
    }

    /**
     * Parses the given String into an XML DOM and inserts the root of that XML into the given
     * element as a child element.
     *
     * @param  sXML XML string.
     * @param  eMethod The element under which the XML needs to be ingested.
     *
     * @throws  JRException If any parsing errors occur.
     */
    private void createParameterXML(String sXML, Element eMethod)
        throws JRException
    {
        Element eRoot = null;

        try
        {
            eRoot = XMLHelper.createDocumentFromXML(sXML).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new JRException("Error parsing parameter XML", e);
        }

        // The parsed root belongs to a different Document. It must be imported into the request's
        // document before it can be appended.
        Node nParam = eMethod.getOwnerDocument().importNode(eRoot.cloneNode(true), true);
        eMethod.appendChild(nParam);
    }

    /**
     * Creates Melvirel SOAP request based on the specification provided in the report designer under
     * the properties section.
     *
     * @param  crqQuery Object holding the melvirel query properties and parameters.
     * @param  hmParameters Parameters that iReport holds for this connection.
     *
     * @return  The generated method.
     *
     * @throws  JRException If an error occurs while generating the request or sending / receiving.
     */
    private Element createSOAPRequest(MelvirelReportQuery crqQuery, HashMap hmParameters)
        throws JRException
    {
        // Get the method namespace and name
        String nameSpace = crqQuery.getMethodNamespace();
        String soapMethod = crqQuery.getMethodName();

        Element requestBodyBlock = SOAPMessage.createSoapMethod(nameSpace, soapMethod);

        setParameters(crqQuery, requestBodyBlock, hmParameters);

        return requestBodyBlock;
    }

    /**
     * This method denormalizes a business object that may be a result of associated buses. It
     * creates a <code>tuple</code>s and appends them to the passed in <code>data</code> element.
     *
     * @param  busObject The business object that needs to be segregated based on the 'one to many'
     *         associations.
     * @param  data The node where the tuples will be aggregated.
     */
    private void denormalizeBusObject(Element busObject, Element data)
    {
        Document document = data.getOwnerDocument();
        // This selects the first child of every descendant that has element children. Their
        // parents are the nested aggregate objects that get split into their own tuples.
        String xpath = ".//*/*[position() = 1]";
        XPathObject xpathObject = new XPathObject(xpath);
        NodeList innerAggregateObjects = xpathObject.selectNodeList(busObject);
        int aggrObjsLen = innerAggregateObjects.getLength();
        Element[] tuples = new Element[aggrObjsLen];
        Node[] aggrObjects = new Node[aggrObjsLen];

        if (aggrObjsLen == 0)
        {
            // A business object with no nested aggregates is a leaf. Its parent, the tuple built
            // by the caller, is copied whole into data, so that parent must be an element.
            Element parentTuple = (Element) busObject.getParentNode();

            data.appendChild(parentTuple.cloneNode(true));
        }

        for (int i = 0; i < aggrObjsLen; i++)
        {
            Element tuple = document.createElement("tuple");
            aggrObjects[i] = innerAggregateObjects.item(i).getParentNode();
            // appendChild moves the aggregate out of busObject. This must happen before the clones
            // below so that each tuple's copy of busObject no longer contains the nested
            // aggregates.
            aggrObjects[i] = tuple.appendChild(aggrObjects[i]);
            tuples[i] = tuple;
        }

        for (int i = 0; i < aggrObjsLen; i++)
        {
            tuples[i].appendChild(busObject.cloneNode(true));
        }

        for (int i = 0; i < aggrObjsLen; i++)
        {
            // Each detached aggregate is split again with its tuple as parent. Only the leaves
            // reach data, through the zero-aggregate branch.
            denormalizeBusObject((Element) aggrObjects[i], data);
        }
    }

    /**
     * This method identifies the 1 to 1 relationships in the data and constructs tuples. The
     * tuples can be directly used by the JasperReport engine for report generation.
     *
     * @param  dataSetData The dataset received from Melvirel web service invocation.
     * @param  document The document to use for creating new elements.
     *
     * @return  The data element holding the returned tuples.
     */
    private Element getDenormalizedBusObjects(Element dataSetData, Document document)
    {
        // Only tuples without an id are taken. Tuples with an id are the targets of href
        // references, which refactorAssociatedTuples has already merged in.
        String referenceElementPath = ".//tuple[not(@id)]/old/*";
        XPathObject xpathObject = new XPathObject(referenceElementPath);
        NodeList tupleList = xpathObject.selectNodeList(dataSetData);
        int length = tupleList.getLength();

        // If it is already denormalized, no need to do any more work.
        if (length != 0)
        {
            // The new data element is created but never attached to the document. appendChild
            // below moves each business object out of the original response.
            Element newDataNode = document.createElement("data");
            String xpath = ".//*/*[position() = 1]";
            xpathObject = new XPathObject(xpath);

            for (int count = 0; count < length; count++)
            {
                Element busObject = (Element) tupleList.item(count);

                NodeList innerAggregateObjects = xpathObject.selectNodeList(busObject);

                if (innerAggregateObjects.getLength() > 0)
                {
                    // This is an aggregated object.
                    denormalizeBusObject(busObject, newDataNode);
                }
                else
                {
                    Element tuple = document.createElement("tuple");

                    tuple.appendChild(busObject);
                    newDataNode.appendChild(tuple);
                }
            }

            return newDataNode;
        }

        return dataSetData;
    }

    /**
     * This method identifies the 1 to 1 relationships in the data and constructs tuples. The
     * normalized tuples can be directly used by the JasperReport engine for report generation.
     *
     * @param  data The dataset received from Melvirel web service invocation.
     *
     * @return  The data element holding the normalized tuples.
     */
    private Element getNormalizeData(Element data)
    {
        Document document = data.getOwnerDocument();

        // Pull out all elements that have an ID and correct it in its original position.
        refactorAssociatedTuples(data, document);

        // The href references must be resolved first, so that the referenced objects are inside
        // their business objects before those objects are split into tuples.
        return getDenormalizedBusObjects(data, document);
    }

    /**
     * Initializes this data source and invokes the web service with the suitable parameters. It
     * also parses the returned data document back into internal data structures so the rest of the
     * system can use this object directly without having to understand the structure of the
     * internal datasource. This method must be called before any other methods in this class.
     *
     * @throws  JRException If there are any errors during the initialization, like invalid report
     *          parameters or errors while communicating with the Melvirel WebServer.
     */
    private void initialize()
        throws JRException
    {
        m_bInitialized = true;

        try
        {
            m_bInitialized = true;

            // Load the query from iReport.
            MelvirelReportQuery query = new MelvirelReportQuery(m_sQueryString, true);

            // Every failure, including a null result when the query has no data set, is wrapped
            // into a JRException by the catch below.
            Element resultSet = pullData(m_ccConnection, query, m_hmParameters);

            resultSet = getNormalizeData(resultSet);

            // Get the nodes where we expect to have the data. We need to store this list so we can
            // give out each node one at a time to the JasperReport engine as needed.
            XPathObject xPathObject = new XPathObject(query.getDataXPath());

            // The query's data XPath is applied to the normalized data, not to the raw response,
            // so it must match the tuple structure built above.
            m_nlFields = xPathObject.selectNodeList(resultSet);
        }
        catch (Exception ex)
        {
            throw new JRException(ex);
        }
    }

    /**
     * Invokes the web service and returns the results document.
     *
     * @param  ccConnection The connection to use for sending the request.
     * @param  crqQuery Object holding the melvirel query properties and parameters.
     * @param  hmParameters If there are any parameters that have been passed in through iReport.
     *
     * @return  The data document obtained from invoking the web service.
     *
     * @throws  Exception Thrown if any errors occur while running this query.
     */
    private Element pullData(MelvirelConnection ccConnection, MelvirelReportQuery crqQuery, HashMap hmParameters)
        throws Exception
    {
        // The request is rebuilt for each data set sibling, and only the last one built is sent.
        // Null is returned when the query has no report data set.
        Element dataSet = (Element) crqQuery.getReportDataSet();
        Element requestBodyBlock = null;

        // Check if there is any report data specification for this run.
        while (dataSet != null)
        {
            requestBodyBlock = createSOAPRequest(crqQuery, hmParameters);
            dataSet = (Element) dataSet.getNextSibling();
        }

        if (requestBodyBlock != null)
        {
            return ccConnection.sendAndWait(requestBodyBlock);
        }

        return null;
    }

    /**
     * This method identifies all the elements that have "id" attributes and also other elements
     * referencing it using the "href" attribute. The method then substitutes the referencing
     * element with the referenced element. Finally, the original referenced element is removed as
     * all its data is now available in the previously referencing element.
     *
     * @param  dataSetData The dataset received from Melvirel web service invocation.
     * @param  document The owner document for creating new elements.
     */
    private void refactorAssociatedTuples(Element dataSetData, Document document)
    {
        Element referencedTuple = null;
        int length = 0;
        int tupleLength = 0;
        String xpath = null;
        String id = null;
        String referencedBusObjectName = null;
        String searchPattern = null;
        String referenceElementPath = "old";
        NodeList associatedElementList = null;
        NodeList referencedBusObjectList = null;
        NodeList referencedTupleList = null;

        // Pull out all elements that have an ID and correct it in its original position.
        xpath = "//tuple[@id]";

        XPathObject xpathObject = new XPathObject(xpath);
        referencedTupleList = xpathObject.selectNodeList(dataSetData);
        tupleLength = referencedTupleList.getLength();

        for (int count = 0; count < tupleLength; count++)
        {
            referencedTuple = (Element) referencedTupleList.item(count);
            id = referencedTuple.getAttribute("id");
            xpathObject = new XPathObject(referenceElementPath);
            referencedBusObjectList = xpathObject.selectNodeList(referencedTuple);

            if (referencedBusObjectList.getLength() > 0)
            {
                // The first child of old must be an element. A whitespace text node there would
                // fail this cast.
                Element referencedBusObject = (Element) referencedBusObjectList.item(0).getFirstChild();

                referencedBusObjectName = referencedBusObject.getNodeName();

                // Now search for the elements that reference this object through an href.
                searchPattern = ".//" + referencedBusObjectName + "[@href=\"#" + id + "\"]";
                xpathObject = new XPathObject(searchPattern);
                associatedElementList = xpathObject.selectNodeList(dataSetData);
                length = associatedElementList.getLength();

                for (int i = 0; i < length; i++)
                {
                    Element associatedElement = (Element) associatedElementList.item(i);
                    Node parentNode = associatedElement.getParentNode();

                    // Remove the referencing node.
                    parentNode.removeChild(associatedElement);

                    // Copy the referenced business object into its place; the last referrer gets
                    // the object itself.
                    parentNode.appendChild(i < length - 1 ? referencedBusObject.cloneNode(true) : referencedBusObject);
                }
            }
        }
    }

    /**
     * Sets the Melvirel parameters the user wants as part of the request and their values. This has
     * two methods. One is a global way of setting the parameters, which is done via the
     * <code>MELVIREL_DATASET_PARAMETERS</code> parameter. The other is to set individual parameters.
     * If the global way is used, individual parameters will not be set.
     *
     * @param  crqQuery Object holding the melvirel query properties and parameters.
     * @param  eMethod The request element under which the parameters need to be set.
     * @param  hmParameters If there are any parameters that have been passed in through iReport.
     *
     * @throws  JRException If an error occurs while setting values.
     */
    private void setParameters(MelvirelReportQuery crqQuery, Element eMethod, HashMap hmParameters)
        throws JRException
    {
        boolean bUseDefault = true;

        // Check for the use of the global parameter.
        if (hmParameters.containsKey(CustomParameters.PARAM_MELVIREL_DATASET_PARAMETERS))
        {
            Object oDSData = hmParameters.get(CustomParameters.PARAM_MELVIREL_DATASET_PARAMETERS);

            // Run through the JR parameter if necessary.
            if (oDSData instanceof JRFillParameter)
            {
                JRFillParameter fp = (JRFillParameter) oDSData;

                oDSData = fp.getValue();
            }

            if (oDSData instanceof HashMap)
            {
                HashMap<String, Object> hmParamNames = (HashMap<String, Object>) oDSData;

                if (hmParamNames.size() > 0)
                {
                    // The map might be empty, so check for that condition.
                    bUseDefault = false;

                    // The dataset names used as keys are not checked. Every XML string in the map
                    // is appended to this one request.
                    for (String sName : hmParamNames.keySet())
                    {
                        // The object will be one of two types, either a String or an ArrayList. In
                        // either case we add them in.
                        Object oData = hmParamNames.get(sName);

                        // Values that are neither a String nor an ArrayList are skipped without
                        // error.
                        if (oData instanceof String)
                        {
                            String sXML = (String) oData;

                            createParameterXML(sXML, eMethod);
                        }
                        else if (oData instanceof ArrayList)
                        {
                            ArrayList<String> alXMLs = (ArrayList<String>) oData;

                            for (String sXML : alXMLs)
                            {
                                createParameterXML(sXML, eMethod);
                            }
                        }
                    }
                }
            }
        }

        if (bUseDefault)
        {
            // The parameters on the stored method is what's really essential for this method to
            // work. Do a loop on that and see if the parameter is present in the HashMap, if so get
            // its value and set the value to the body of the parameter. However, if the query is
            // multi-valued, create copies of the node. Ignore any parameters that are passed into
            // iReport and not necessary to execute the report query. Since user is seldom aware of
            // the mechanics of jaspersoft, he is likely to pass in more paramaters than necessary.
            Element[] eaElements = crqQuery.getParameters();

            for (Element eParameter : eaElements)
            {
                // Each declared parameter starts from a copy of its template, so the query's own
                // definitions are never changed.
                Node nTemp = eMethod.getOwnerDocument().importNode(eParameter.cloneNode(true), true);

                // A declared parameter that is missing from the map, or whose value is not a
                // String or String[], is sent with its template content unchanged.
                if (hmParameters.containsKey(eParameter.getLocalName()))
                {
                    /**
                     * We have a valid entry. Pull the value from the report parameters and
                     * determine its type. JasperReports will wrap strings into type <code>String</code>
                     * and multi-valued arrays into type <code>String[]</code>. If the object is an
                     * instance of neither of this clases, it will be ignored as we might not know
                     * what to do with it.
                     */
                    Object oData = hmParameters.get(eParameter.getLocalName());

                    // Run through the JR parameter if necessary.
                    if (oData instanceof JRFillParameter)
                    {
                        JRFillParameter fp = (JRFillParameter) oData;

                        oData = fp.getValue();
                    }

                    if (oData instanceof String)
                    {
                        String sValue = (String) oData;

                        changeTemplate(sValue, nTemp);
                    }
                    else if (oData instanceof String[])
                    {
                        // Example: {"a","b","c"} yields three sibling nodes holding a, b and c in
                        // that order. An empty array sends the template unchanged once.
                        String[] asValues = (String[]) oData;

                        /**
                         * Single parameter multi-valued so create a new node and append everything
                         * except the last node to the entire list and let the last node be
                         * processed at the end of the method
                         */
                        for (int iCount = 0; iCount < asValues.length; iCount++)
                        {
                            String sValue = asValues[iCount];

                            changeTemplate(sValue, nTemp);

                            if (iCount < asValues.length - 1)
                            {
                                // Not at the last node, so copy the current cloned node (nTemp).
                                eMethod.appendChild(nTemp);
                                nTemp = eMethod.getOwnerDocument().importNode(eParameter.cloneNode(true), true);
                            }
                        }
                    }
                }

                // Append this node to the request. If this is part of a multi-valued parameter, we
                // just create a new node parallel to this one.
                eMethod.appendChild(nTemp);
            }
        }
    }
}
