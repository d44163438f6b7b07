package com.melvirel.xreport.util.wsdl;

import com.melvirel.xreport.CustomParameters;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

/**
 * Class which can generate a WSDL definition for an xreport add-on.
 */
public class WSDLGenerator
{
    /**
     * String containing the template generic WSDL definition required for the xreport WSDL.
     */
    private static final String WSDL_DEFINITION = 
        "<wsdl:definitions name='' " +
                            "targetNamespace='xreportNameSpace' " +
                            "xmlns:wsdl='wsdlNameSpace' " +
                            "xmlns:soap='soapNameSpace'>" +
            "<wsdl:types>" +
            "<xsd:schema xmlns:xsd='xsdNameSapce' " +
                        "attributeFormDefault='unqualified' " +
                        "elementFormDefault='qualified' " +
                        "targetNamespace='xreportNameSpace'>" +
                "<xsd:element name='requestName'>" + 
                    "<xsd:complexType>" +
                        "<xsd:all>" +
                            "<xsd:element name='outputformat' " +
                                            "minOccurs='0' " +
                                            "maxOccurs='1' " +
                                            "default='html'>" +
                                "<xsd:complexType>" +
                                    "<xsd:simpleContent>" +
                                        "<xsd:extension base='xsd:string'>" +
                                            "<xsd:attribute name='pagenr' type='xsd:integer' use='optional' />" +
                                        "</xsd:extension>" +
                                    "</xsd:simpleContent>" +
                                "</xsd:complexType>" +
                            "</xsd:element>" +
                            "<xsd:element name='locale' " +
                                            "minOccurs='0' " +
                                            "maxOccurs='1' " +
                                            "type='xsd:string' " +
                                            "default='en-US'/>" +
                            "<xsd:element name=\"reportparameters\" minOccurs=\"0\" maxOccurs=\"1\">" +
                                "<xsd:complexType>" +
                                    "<xsd:sequence>" +
                                        "<xsd:element name=\"parameter\">" +
                                            "<xsd:complexType>" +
                                                "<xsd:attribute name=\"name\" type=\"xsd:string\"></xsd:attribute>" +
                                                "<xsd:attribute name=\"value\" type=\"xsd:string\"></xsd:attribute>" +
                                            "</xsd:complexType>" +
                                        "</xsd:element>" +
                                    "</xsd:sequence>" +
                                "</xsd:complexType>" +
                            "</xsd:element>" +
                            "<xsd:element name=\"datasetparameters\" minOccurs=\"1\" maxOccurs=\"1\" type=\"tns:datasetparameters\" />" +
                        "</xsd:all>" +
                        "<xsd:attribute name='sessionid' type='xsd:string' use='optional' />" +
                        "<xsd:attribute name='refresh' type='xsd:boolean' use='optional' />" +
                    "</xsd:complexType>" +
                "</xsd:element>" +
                "<xsd:element name='responseName'>" +
                    "<xsd:complexType>" +
                        "<xsd:sequence>" +
                            "<xsd:element name='XReport' maxOccurs='1'>" +
                                "<xsd:complexType>" +
                                    "<xsd:simpleContent>" +
                                        "<xsd:extension base='xsd:string'>" +
                                            "<xsd:attribute name='sessionid' type='xsd:string' use='optional' />" +
                                            "<xsd:attribute name='lastpagenr' type='xsd:integer' use='optional' />" +
                                        "</xsd:extension>" +
                                    "</xsd:simpleContent>" +
                                "</xsd:complexType>" +
                            "</xsd:element>" +
                        "</xsd:sequence>" +
                    "</xsd:complexType>" +
                "</xsd:element>" +
                "<xsd:complexType name=\"datasetparameters\">" +
                    "<xsd:sequence/>" +
                "</xsd:complexType>" +
            "</xsd:schema>" +
            "</wsdl:types>" +
            "<wsdl:message name='inputMessageName'>" +
                "<wsdl:part element='tns:elementName' name='body'/>" +
            "</wsdl:message>" +
            "<wsdl:message name='outputMessageName'>" +
                "<wsdl:part element='tns:elementName' name='body'/>" +
            "</wsdl:message>" +
            "<wsdl:portType name='portTypeName'>" +
                "<wsdl:operation name='operationName'>" +
                    "<wsdl:input  message='tns:inputMessageName'/>" +
                    "<wsdl:output message='tns:outputMessageName'/>" +
                "</wsdl:operation>" +
            "</wsdl:portType>" +
            "<wsdl:binding name='bindingName' type='tns:portTypeName'>" +
                "<soap:binding " +
                    "xmlns:soap='soapNameSpace' " +
                    "style='document' " +
                    "transport='transportNameSpace'/>" +
                "<wsdl:operation name='operationName'>" +
                    "<soap:operation soapAction=''/>" +
                    "<wsdl:input>" +
                        "<soap:body use='literal'/>" +
                    "</wsdl:input>" +
                    "<wsdl:output>" +
                        "<soap:body use='literal'/>" +
                    "</wsdl:output>" +
                "</wsdl:operation>" +
            "</wsdl:binding>" +
            "<wsdl:service name='serviceName'>" +
                "<wsdl:port binding='tns:bindingName' name='portName'>" +
                    "<soap:address location='location'/>" +
                "</wsdl:port>" +
            "</wsdl:service>" +
            "</wsdl:definitions>";

    /**
     * Namespace of the soap used in the generated WSDL.
     */
    public static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";

    /**
     * Namespace of the wsdl used in the generated WSDL.
     */
    public static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";

    /**
     * Transport namespace used in the generated WSDL.
     */
    public static final String TRANSPORT_NAMESPACE = "http://schemas.xmlsoap.org/soap/http";

    /**
     * Namespace used for the xml schema.
     */
    public static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    /**
     * The added address to the WSDL in order to provide a valid WSDL.
     */
    public static final String LOCATION = "com.eibus.web.soap.Gateway.wcp";

    /**
     * The binding name to use within the xreport WSDL.
     */
    private String bindingName = null;

    /**
     * The data set schema node.
     */
    private int dataSetSchema = 0;

    /**
     * The input message name to use within the report WSDL.
     */
    private String inputMessageName = null;

    /**
     * The method to use within the generated WSDL.
     */
    private String methodName = null;

    /**
     * The namespace to use in the generated WSDL.
     */
    private String nameSpace = null;

    /**
     * The operation name to use within the xreport WSDL.
     */
    private String operationName = null;

    /**
     * The output message name to use within the xreport WSDL.
     */
    private String outputMessageName = null;

    /**
     * The port type name to use within the xreport WSDL.
     */
    private String portTypeName = null;

    /**
     * The parameter nodes of the report template.
     */
    private int[] reportParameters;

    /**
     * The response name of the WSDL.
     */
    private String responseName = null;

    /**
     * Create a generator for the given method and namespace xreport add-on WSDL.
     * 
     * @param method The method name to use in the generated WSDL.
     * @param namespace The namespace to use in the generated WSDL.
     * @param dataSetSchema The data set schema of the report.
     * @param reportParameters The report parameters.
     */
    public WSDLGenerator(String method, String namespace, int dataSetSchema, int[] reportParameters)
    {
        // All WSDL names derive from the method name. For example, "GetSales" gives
        // "GetSalesResponse", "GetSalesInput", "GetSalesOutput", "GetSalesPortType",
        // "GetSalesOperation" and "GetSalesBinding". These strings are used both as definitions
        // and as tns-qualified references, so they must stay in step.
        nameSpace = namespace;
        methodName = method;
        responseName = methodName + "Response";
        inputMessageName = methodName + "Input";
        outputMessageName = methodName + "Output";
        portTypeName = methodName + "PortType";
        operationName = methodName + "Operation";
        bindingName = methodName + "Binding";
        this.dataSetSchema = dataSetSchema;
        this.reportParameters = reportParameters;
    }
    
    /**
     * Generate the WSDL based on the input parameters specified during construction.
     * 
     * @param parent The document used to parse the WSDL definitions tree.
     * @return The parsed WSDL as a nom node.
     * @throws XReportException In case of errors.
     */
    public int getWDSL(Document parent)
        throws XReportException
    {
        int wsdl = 0;

        try
        {
            // The template's name and namespace attributes are overwritten below and in the set
            // methods. Each set method locates its nodes by the template's own element names.
            wsdl = parent.parseString(WSDL_DEFINITION);

            Node.setAttribute(wsdl, "name", methodName);
            Node.setAttribute(wsdl, "xmlns:wsdl", WSDL_NAMESPACE);
            Node.setAttribute(wsdl, "xmlns:soap", SOAP_NAMESPACE);
            Node.setAttribute(wsdl, "targetNamespace", nameSpace);
            // Binds tns to the target namespace, so that every "tns:" reference written by the set
            // methods resolves within this definition.
            Node.setAttribute(wsdl, "xmlns:tns", nameSpace);

            setSchemaInformation(wsdl);
            setMessageInformation(wsdl);
            setPortTypeInformation(wsdl);
            setBindingInformation(wsdl);
            setServiceInformation(wsdl);
            
            return wsdl;
        }
        catch (Exception e)
        {
            // Any failure, including runtime exceptions from a missing node or attribute, is
            // reported as an XReportException carrying the original message.
            throw new XReportException(e, LogMessages.ERR_GETTING_WSDL, e.getMessage());
        }
    }
    
    /**
     * Fill in the names into the binding information of the WSDL.
     * 
     * @param wsdl The Wsdl nom node.
     */
    private void setBindingInformation(int wsdl)
    {
        // The template always contains a binding, so this stays 0 only if the template is changed.
        int binding = Find.firstMatch(wsdl, "<><wsdl:binding>");
        if (binding != 0)
        {
            Node.setAttribute(binding, "name", bindingName);
            Node.setAttribute(binding, "type", "tns:" + portTypeName);
            
            // Only wsdl:operation matches here; the nested soap:operation has a different prefix.
            int operation = Find.firstMatch(binding, "<><wsdl:operation>");
            Node.setAttribute(operation, "name", operationName);
            
            int soapBinding = Find.firstMatch(binding, "<><soap:binding>");
            // The template re-declares the soap prefix on this element as well, so it is
            // overwritten here too; otherwise the inner declaration would hide the namespace set
            // on the root and soap:binding would resolve to the template's value.
            Node.setAttribute(soapBinding, "xmlns:soap", SOAP_NAMESPACE);
            Node.setAttribute(soapBinding, "transport", TRANSPORT_NAMESPACE);
        }
    }
    
    /**
     * Fill in the names in the message parts of the WSDL.
     * 
     * @param wsdl The WSDL nom node.
     */
    private void setMessageInformation(int wsdl)
    {
        // Relies on the template holding exactly two messages, input first and output second. With
        // fewer, the array access throws, and getWDSL wraps that in an XReportException.
        int[] messages = Find.match(wsdl, "<><wsdl:message>");
        
        int message = messages[0];
        Node.setAttribute(message, "name", inputMessageName);
        
        int part = Find.firstMatch(message, "<><wsdl:part>");
        // Must equal the request element name set in setSchemaInformation (methodName), or the
        // message part points at an element that does not exist in the schema.
        Node.setAttribute(part, "element", "tns:" + methodName);
        
        message = messages[1];
        Node.setAttribute(message, "name", outputMessageName);
        
        part = Find.firstMatch(message, "<><wsdl:part>");
        // Must equal the response element name set in setSchemaInformation, for the same reason as
        // the input part.
        Node.setAttribute(part, "element", "tns:" + responseName);
    }
    
    /**
     * Fill in the names into the porttype information of the WSDL.
     * 
     * @param wsdl The WSDL nom node.
     */
    private void setPortTypeInformation(int wsdl)
    {
        // As with the binding, these checks fail only if the template no longer contains a
        // portType or operation.
        int portType = Find.firstMatch(wsdl, "<><wsdl:portType>");
        if (portType != 0)
        {
            Node.setAttribute(portType, "name", portTypeName);
            
            int operation = Find.firstMatch(portType, "<><wsdl:operation>");
            if (operation != 0)
            {
                Node.setAttribute(operation, "name", operationName);
                
                int input = Find.firstMatch(operation, "<><wsdl:input>");
                Node.setAttribute(input, "message", "tns:" + inputMessageName);
                
                int output = Find.firstMatch(operation, "<><wsdl:output>");
                Node.setAttribute(output, "message", "tns:" + outputMessageName);
            }
        }
    }
    
    /**
     * Set up the schema information based on the input parameters of this generator.
     * 
     * @param wsdl The WSDL nom node.
     */
    private void setSchemaInformation(int wsdl)
    {
        // The schema needs its own tns declaration because the request element refers to type
        // tns:datasetparameters.
        int schemaNode = Find.firstMatch(wsdl, "<><wsdl:types><xsd:schema>");
        Node.setAttribute(schemaNode, "xmlns:xsd", XSD_NAMESPACE);
        Node.setAttribute(schemaNode, "targetNamespace", nameSpace);
        Node.setAttribute(schemaNode, "xmlns:tns", nameSpace);
        
        // The element is looked up by its template name, so this works only once, on a freshly
        // parsed template; after the rename the match would return 0.
        int element = Find.firstMatch(schemaNode, "<><xsd:element name=\"requestName\">");
        Node.setAttribute(element, "name", methodName);

        int elemComplexTypeNode = Find.firstMatch(element, "<><xsd:complexType><xsd:all>");
        
        // A dataSetSchema of 0 means no data set schema was given; the template's empty
        // datasetparameters type is then left as it is.
        if (dataSetSchema != 0)
        {
            int dataSetParameters = Find.firstMatch(dataSetSchema, "<>< name=\"datasetparameters\">");
            int[] dsParameters = Find.match(dataSetParameters, "fChild<xsd:complexType><xsd:sequence><xsd:element>");

            // Imports and elements are copied only when the data set defines at least one
            // parameter element.
            if ( dsParameters . length > 0)
            {
                int[] imports = Find.match(dataSetSchema, "fChild<xsd:import>");
                for (int importElement : imports)
                {
                    // Every import writes the same xmlns:dsreq attribute, so with several imports
                    // only the namespace of the last one stays bound.
                    Node.setAttribute(schemaNode, "xmlns:dsreq", Node.getAttribute(importElement, "namespace"));
                    Node.insertInChildren(importElement, importElement, schemaNode);
                }
                
                // Find the already existing element definition in our schema.
                int complexTypeTargetNode = Find.firstMatch(schemaNode,
                        "<><xsd:complexType name=\"datasetparameters\"><xsd:sequence>");
                
                // Append the destination parameter subnodes to the existing element in our schema.
                for (int dsParameter : dsParameters)
                {
                    Node.appendToChildren(dsParameter, complexTypeTargetNode);
                }
            }
            else
            {
                // Without data set parameters the request gets no datasetparameters element, and
                // the schema no datasetparameters type.
                int dsParametersOld = Find.firstMatch(elemComplexTypeNode, "<><xsd:element type=\"tns:datasetparameters\">");
                if (dsParametersOld != 0)
                {
                    Node.delete(dsParametersOld);
                }
                
                dsParametersOld = Find.firstMatch(schemaNode, "<><xsd:complexType name=\"datasetparameters\">");
                if (dsParametersOld != 0)
                {
                    Node.delete(dsParametersOld);
                }
            }
        }

        // A null or empty parameter array adds nothing to the request element.
        if ((reportParameters != null) && (reportParameters.length != 0))
        {
            int xsdElement = Node.createElement("xsd:element", elemComplexTypeNode);
            Node.setAttribute(xsdElement, "name", "reportparameters");
            int xsdComplextype = Node.createElement("xsd:complexType", xsdElement);
            int xsdSequence = Node.createElement("xsd:sequence", xsdComplextype);
            int count = reportParameters.length;
            for (int i = 0; i < count; i++)
            {
                // A parameter without a name attribute would make the equals call fail; getWDSL
                // wraps that failure in an XReportException.
                String pName = Node.getAttribute(reportParameters[i], "name");
                
                // ORGANIZATION and USER are left out of the parameter list.
                if (!pName.equals(CustomParameters.PARAM_ORGANIZATION) && !pName.equals(CustomParameters.PARAM_USER))
                {
                    int parameterElement = Node.createElement("xsd:element", xsdSequence);
                    Node.setAttribute(parameterElement, "name", "parameter");
                    int parameterComplextype = Node.createElement("xsd:complexType", parameterElement);
                    int xsdAttribute = Node.createElement("xsd:attribute", parameterComplextype);
                    Node.setAttribute(xsdAttribute, "name", pName);
                    Node.setAttribute(xsdAttribute, "type", "xsd:string");
                }
            }
            if (Find.firstMatch(xsdSequence, "<><xsd:element>") == 0)
            {
                Node.delete(xsdElement);
            }
        }
        
        // Looked up by template name after the request element was renamed; the response element
        // is still untouched at this point.
        element = Find.firstMatch(schemaNode, "<><xsd:element name=\"responseName\">");
        Node.setAttribute(element, "name", responseName);
    }
    
    /**
     * Insert the service information into the WSDL document.
     * 
     * @param wsdl The wsdl node.
     */
    private void setServiceInformation(int wsdl)
    {
        int service = Find.firstMatch(wsdl, "<><wsdl:service>");
        if (service != 0)
        {
            // The service and port names also derive from the method name, for example
            // "GetSalesService" and "GetSalesPort".
            Node.setAttribute(service, "name", methodName + "Service");
            
            int port = Find.firstMatch(service, "<><wsdl:port>");
            Node.setAttribute(port, "name", methodName + "Port");
            // Must match the binding name set in setBindingInformation.
            Node.setAttribute(port, "binding", "tns:" + bindingName);
            
            int address = Find.firstMatch(port, "<><soap:address>");
            // A gateway address is set so that the generated WSDL has a complete soap:address.
            Node.setAttribute(address, "location", LOCATION);
        }
    }
}
