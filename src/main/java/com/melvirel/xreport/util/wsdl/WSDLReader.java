package com.melvirel.xreport.util.wsdl;

import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.util.LDAPManager;
import com.eibus.tools.wsdl.IReader;
import com.eibus.tools.wsdl.WSDLFactory;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.parser.schema.ISchemaComponent;
import com.eibus.util.parser.schema.Schema;
import com.eibus.util.parser.schema.constants.SchemaConstants;
import com.eibus.util.parser.wsdl.Definition;
import com.eibus.util.parser.wsdl.IDefinition;
import com.eibus.util.parser.wsdl.exception.WSDLException;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This class will read the wsdl and will return that part of the schema, used in it.
 */

public class WSDLReader {
	/**
	 * Class logger
	 */
	private static final MelvirelLogger LOG = MelvirelLogger.getMelvirelLogger(WSDLReader.class);

	/**
	 * Loads the input xml for a service based on the specified soap action. The XML of the
	 * operation will be retruned in the definition namespace. So it is advisable to prefix the
	 * returned node in the calling method
	 * 
	 * @param method
	 *            web service method name/soap action
	 * @param namespace
	 * @param version
	 * @param organization
	 *            web service organization name
	 * @param userDN
	 *            web service user DN This is the user DN to use to fetch the WSDL with.
	 * @return The input XML for the operation xml node
	 * @throws XReportException
	 *             If the WSDL could not be loaded.
	 */
	public static int getInstanceFromWSDLDefinition(String method, String namespace,
			String version, String organization, String userDN) throws XReportException
	{
		// Declared outside the try so the finally block can free the definition whether instance
		// generation succeeds or throws.
		IDefinition definition = null;
		try
		{
			definition = getDefinition(method, namespace, version, organization, userDN);
			// The instance is deep-cloned so the returned tree does not depend on the definition
			// freed below. The caller owns the clone and must delete it.
			int iInstanceXML = Node.clone(definition.generateInstanceXMLForOperation(method), true);
			if (iInstanceXML != 0)
			{
				// Enumeration restrictions are not part of the instance XML.
				int[] xnEnumeration = Find.match(iInstanceXML, "?<enumeration>");
				// Each match is unlinked from its parent before it is deleted, leaving the rest of
				// the instance tree intact.
				for (int i = 0, iLen = xnEnumeration.length; i < iLen; i++)
				{
					Node.delete(Node.unlink(xnEnumeration[i]));
				}
			}
			return iInstanceXML;
		}
		catch (Exception e)
		{
			// Any failure, including one from getDefinition, is rethrown as XReportException
			// carrying the cause's message.
			throw new XReportException(e, LogMessages.ERR_GETTING_WSDL, e.getMessage());
		}
		finally
		{
			if (definition != null)
			{
				definition.free();
			}
		}
	}

	/**
	 * It will instantiate report dataset parameters as XSD from the report schema.
	 * 
	 * @param jrXML
	 * @param organization
	 * @param user
	 * @param sMethodName
	 * @param sMethodSetName
	 * @param sReportNamespace
	 * @return
	 * @throws WSDLException
	 * @throws XReportException
	 */
	public static int getReportDataSetSchema(int jrXML, String organization, String user,
			String sMethodName, String sMethodSetName, String sReportNamespace)
			throws XReportException, WSDLException
	{

		// The queryString text holds the dataset request as XML. It is parsed into a separate
		// tree. Without a queryString nothing is built and 0 is returned.
		int iQueryString = Find.firstMatch(jrXML, "<><queryString>");
		int xReportXML = 0;
		int iBaseXML = 0;
		if (iQueryString != 0)
		{
			try
			{
				// The parsed tree is owned by this method and deleted in the finally block.
				iBaseXML = Node.getDocument(jrXML).parseString(
						Node.getDataWithDefault(iQueryString, ""), "UTF-8");
			}
			catch (Exception e)
			{
				throw new XReportException(e, LogMessages.ERR_NOM_XML_PARSING, Node
						.getDataWithDefault(iQueryString, ""));
			}
			try
			{
				int iMethod = Find.firstMatch(iBaseXML, "<><commandtext><method>");
				String sMethod = Node.getDataWithDefault(iMethod, null);
				String sNamespace = Node.getDataWithDefault(Find.firstMatch(iBaseXML,
						"<><commandtext><namespace>"), null);
				// A version attribute on the method is passed on as the WSDL version. Without one,
				// the value comes from the methodset DN. A DN that contains the organization
				// string as a substring gives "organization", any other DN gives "isv".
				String sVersion = Node.getAttribute(iMethod, "version", null);
				if (sVersion == null)
				{

					String sMethodSetDN = Node.getAttribute(iBaseXML, "methodset");
					if (sMethodSetDN.indexOf(organization) != -1)
					{
						sVersion = "organization";
					}
					else
					{
						sVersion = "isv";
					}
				}
				// Matches at any depth. Its children supply default values for the parameters, and
				// 0 means no defaults.
				int iDatasetParameters = Find.firstMatch(iBaseXML, "?<datasetparameters>");
				xReportXML = createParameterXSDs(sMethodName, sMethod, sNamespace, sMethodSetName,
						sVersion, organization, user, iDatasetParameters, sReportNamespace);
			}
			finally
			{
				// The parsed query tree is deleted whether XSD creation succeeds or throws.
				if (iBaseXML != 0)
				{
					Node.delete(iBaseXML);
					iBaseXML = 0;
				}
				if (iBaseXML != 0)
				{
					Node.delete(iBaseXML);
					iBaseXML = 0;
				}
			}
		}
		return xReportXML;
	}

	/**
	 * It will create the parameter XSDs for the parameters found in the WSDL of the dataset
	 * method.
	 * 
	 * @param sBaseReportName
	 * @param sMethod
	 * @param sNamespace
	 * @param sMethodSet
	 * @param sVersion
	 * @param sOrganization
	 * @param sUserDN
	 * @param iDatasetParameters
	 * @param sReportNamespace
	 * @return
	 * @throws WSDLException
	 */
	private static int createParameterXSDs(final String sBaseReportName, final String sMethod,
			final String sNamespace, final String sMethodSet, final String sVersion,
			final String sOrganization, final String sUserDN, int iDatasetParameters,
			final String sReportNamespace) throws XReportException, WSDLException
	{
		int iReturn = 0;
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Going to create the XSDs for the method " + sMethod + ":" + sNamespace
					+ " with version " + sVersion + ". The base name for the report is "
					+ sBaseReportName + ". The organizaton: " + sOrganization + " and user "
					+ sUserDN);
		}
		IDefinition definition = getDefinition(sMethod, sNamespace, sVersion, sOrganization, sUserDN);
		try
		{
			ArrayList<?> alSchemas = definition.getSchemas();
			// The first schema component whose name equals the method name is taken as the
			// parameter definition.
			int iParameters = getXSDNode(alSchemas, sMethod);
			if (LOG.isDebugEnabled())
			{
				LOG.debug("The found parameters: " + Node.writeToString(iParameters, false));
			}
			iReturn = createXSDFromParameters(iParameters, sBaseReportName, sNamespace, sMethodSet,
					sOrganization, iDatasetParameters, sReportNamespace);
		}
		finally
		{
			// The returned schema is a tree of its own, so the definition can be freed.
			definition.free();
		}
		return iReturn;
	}

	/**
	 * It wil create new XSDs if needed
	 * 
	 * @param iSchemaParameters
	 * @param sBaseReportName
	 * @param sNamespace
	 * @param sMethodSet
	 * @param sOrganization
	 * @param iDatasetParameters
	 * @param sReportNamespace
	 * @return
	 * @throws XReportException
	 */
	private static int createXSDFromParameters(int iSchemaParameters, String sBaseReportName,
			String sNamespace, String sMethodSet, String sOrganization, int iDatasetParameters,
			String sReportNamespace) throws XReportException
	{
		int iReturn = 0;
		// Two empty schemas are built. iNewSchema gets copies of the parameter elements and is
		// stored as <base>Parameters.xsd. iReturnSchema imports that file, wraps references in a
		// datasetparameters element and is returned.
		int iNewSchema = getNewSchema(sNamespace, Node.getDocument(iSchemaParameters));
		int iReturnSchema = getNewSchemaWithPrefix(sNamespace, Node.getDocument(iSchemaParameters));
		try
		{
			// A parameter node with no child element means the method takes no parameters, so 0 is
			// returned.
			if (Node.getFirstElement(iSchemaParameters) != 0)
			{
				// Selects element declarations two levels below the parameter element, such as
				// element/complexType/sequence/element.
				int[] aiElements = XPathHelper.selectNodes(iSchemaParameters, "./*/*/element");
				if (aiElements.length > 0)
				{
					int iImport = Node.createElementWithParentNS("import", null, iReturnSchema);
					Node.setAttribute(iImport, "namespace", sNamespace);
					// For example, namespace "urn:r" and base name "Sales" give
					// "urn:r/SalesParameters.xsd", the same file name passed to
					// LDAPManager.createXSD.
					Node.setAttribute(iImport, "schemaLocation", sReportNamespace + "/"
							+ sBaseReportName + "Parameters.xsd");
					int iDatasetElement = Node.createElementWithParentNS("element", null, iReturnSchema);
					Node.setAttribute(iDatasetElement, "name", "datasetparameters");
					int iComplexType = Node.createElementWithParentNS("complexType", null,
							iDatasetElement);
					int iSequence = Node.createElementWithParentNS("sequence", null, iComplexType);
					for (int iElement : aiElements)
					{
						// The cursor reference is not a report parameter and is left out of both
						// schemas.
						if (!Node.getAttribute(iElement, "ref", "").equals("tns:cursor"))
						{
							// A copy is used so the schema component read from the WSDL is not
							// changed.
							int iDuplicate = Node.duplicate(iElement);
							// The text of the same-named child of datasetparameters becomes the
							// default attribute. An empty or missing value adds no default.
							String sValue = XPathHelper.getStringValue(iDatasetParameters, "./"
									+ Node.getAttribute(iDuplicate, "name") + "/text()", "");
							if (sValue.length() > 0)
							{
								Node.setAttribute(iDuplicate, "default", sValue);
							}
							Node.appendToChildren(iDuplicate, iNewSchema);
							int iRefElement = Node.createElementWithParentNS("element", null, iSequence);
							Node.setAttribute(iRefElement, "ref", "dsreq:"
									+ Node.getAttribute(iDuplicate, "name"));
						}
					}
					LDAPManager.createXSD(sBaseReportName + "Parameters.xsd", sMethodSet,
							sOrganization, Node.writeToString(iNewSchema, false));
					// Ownership passes to the caller. Zeroing the variable keeps the finally block
					// from deleting the returned schema.
					iReturn = iReturnSchema;
					iReturnSchema = 0;
				}
				else if (LOG.isDebugEnabled())
				{
					LOG.debug("No elements found.");
				}
			}
			else if (LOG.isDebugEnabled())
			{
				LOG.debug("Method has no parameters.");
			}
		}
		finally
		{
			// iNewSchema is always deleted, since only its serialized form is kept.
			if (iNewSchema != 0)
			{
				Node.delete(iNewSchema);
				iNewSchema = 0;
			}
			if (iReturnSchema != 0)
			{
				Node.delete(iReturnSchema);
				iReturnSchema = 0;
			}
		}
		return iReturn;
	}

	private static IDefinition getDefinition(String method, String namespace, String version,
			String organization, String userDN) throws XReportException
	{
		// The WSDL 1.1 reader is bound to the user DN, so the WSDL is read in that user's context.
		IReader reader = WSDLFactory.getWSDLManager("1.1").getReader();
		reader.setContext(userDN);

		int wsdl = 0;
		try
		{
			wsdl = reader.read(namespace, method, version);
			return new Definition(reader, wsdl, namespace, version, organization, userDN);
		}
		catch (Exception e)
		{
			throw new XReportException(e, LogMessages.ERR_GETTING_WSDL, e.getMessage());
		}
	}

	/**
	 * It will parse the XSD schema as XML node.
	 * 
	 * @param sNamespace
	 * @param dDoc
	 * @return XSD schema to be filled.
	 */
	private static int getNewSchema(String sNamespace, Document dDoc)
	{
		try
		{
			// XML Schema is the default namespace and tns is bound to the target namespace, so
			// copied unprefixed declarations resolve. The namespace is inserted unescaped: a
			// double quote in it breaks the parse, and 0 is returned.
			return dDoc.parseString("<schema targetNamespace=\""
					+ sNamespace
					+ "\" xmlns=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\""
					+ sNamespace
					+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" attributeFormDefault=\"unqualified\" elementFormDefault=\"qualified\"/>");
		}
		catch (Exception e)
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Error parsing default XML", e);
			}
			return 0;
		}
	}

	/**
	 * It will parse the XSD schema as XML node with xsd prefix.
	 * 
	 * @param sNamespace
	 * @param dDoc
	 * @return XSD schema to be filled.
	 */
	private static int getNewSchemaWithPrefix(String sNamespace, Document dDoc)
	{
		try
		{
			// Same as getNewSchema, but XML Schema is reached only through the xsd prefix. Returns
			// 0 if parsing fails.
			return dDoc.parseString("<xsd:schema targetNamespace=\""
					+ sNamespace
					+ "\" xmlns:tns=\""
					+ sNamespace
					+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" attributeFormDefault=\"unqualified\" elementFormDefault=\"qualified\"/>");
		}
		catch (Exception e)
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Error parsing default XML", e);
			}
			return 0;
		}
	}

	/**
	 * This method will extract the element XSD definition from the given schema.
	 * 
	 * @param schemasList
	 *            array list of schemas, parsed from wsdl
	 * @param name
	 *            element name
	 * @return element XSD definition.
	 */
	private static int getXSDNode(ArrayList<?> schemasList, String name)
	{
		int xsdNode = 0;
		Schema schemaObj;
		ISchemaComponent element;
		String prefix;

		// The search stops at the first schema that defines the name, and later schemas are not
		// consulted.
		for (Iterator<?> iter = schemasList.iterator(); iter.hasNext();)
		{
			schemaObj = (Schema) iter.next();
			element = schemaObj.getXSDComponent(name);
			if (element != null)
			{
				xsdNode = element.getXMLNode(true);
				prefix = Node.getPrefix(xsdNode);
				// Namespace and form attributes are stripped so the element can be copied into a
				// schema with its own target namespace and form defaults.
				Node.removeAttributesRecursive(xsdNode, "targetNamespace",
						"attributeFormDefault", "elementFormDefault", "xmlns:" + prefix);
				Node.removeAttribute(xsdNode, "targetNamespace");
				break;
			}
		}
		return xsdNode;
	}

	/**
	 * This method will check whether the data type is built in or not.
	 * 
	 * @param dataType
	 *            data type
	 * @param schemaObj
	 *            schema object
	 * @return flag, if data type is predefined in xsd, or else returns false if data type is not
	 *         predefined.
	 */
	private static boolean isXSDType(String dataType, Schema schemaObj)
	{
		int returnValue = 0;

		// binarySearch needs both constant arrays sorted. A type counts as built in if it is found
		// in either array.
		returnValue = Arrays.binarySearch(SchemaConstants.PRIMITIVEDATATYPES, dataType);
		if (returnValue < 0)
		{
			returnValue = Arrays.binarySearch(SchemaConstants.DERIVEDTYPES, dataType);
		}
		return (returnValue >= 0) ? true : false;
	}
}
