// Stand-in for the shared utility library's DOM helper: parses XML and builds DOM elements.
package com.melvirel.coe.util.xml.dom;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.melvirel.coe.util.exceptions.XMLWrapperException;

/**
 * DOM helpers.
 */
public final class XMLHelper
{
    private XMLHelper()
    {
    }

    /**
     * Parses XML text namespace-aware.
     *
     * @param xml The XML text.
     * @return The document, null when the text is not well-formed XML.
     */
    public static Document createDocumentFromXML(String xml)
    {
        return createDocumentFromXML(xml, true);
    }

    /**
     * Parses XML text.
     *
     * @param xml The XML text.
     * @param namespaceAware Whether to parse namespace-aware.
     * @return The document, null when the text is not well-formed XML.
     */
    public static Document createDocumentFromXML(String xml, boolean namespaceAware)
    {
        try
        {
            return parse(new InputSource(new StringReader(xml)), namespaceAware);
        }
        catch (XMLWrapperException e)
        {
            return null;
        }
    }

    /**
     * Parses XML from a stream, which is closed afterwards.
     *
     * @param in The stream.
     * @param namespaceAware Whether to parse namespace-aware.
     * @return The document.
     * @throws XMLWrapperException When the stream cannot be read or is not well-formed XML.
     */
    public static Document createDocumentFromStream(InputStream in, boolean namespaceAware) throws XMLWrapperException
    {
        try (InputStream stream = in)
        {
            return parse(new InputSource(stream), namespaceAware);
        }
        catch (java.io.IOException e)
        {
            throw new XMLWrapperException("Cannot read XML: " + e.getMessage(), e);
        }
    }

    private static Document parse(InputSource source, boolean namespaceAware) throws XMLWrapperException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Report errors through the exception only, not on stderr.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(source);
        }
        catch (Exception e)
        {
            throw new XMLWrapperException("Cannot parse XML: " + e.getMessage(), e);
        }
    }

    /**
     * Creates a child element in the parent's namespace, with the parent's prefix.
     *
     * @param name The local name.
     * @param parent The parent element.
     * @return The new element.
     */
    public static Element createElement(String name, Element parent)
    {
        Element e;
        if (parent.getLocalName() == null)
        {
            e = parent.getOwnerDocument().createElement(name);
        }
        else
        {
            String qname = parent.getPrefix() != null ? parent.getPrefix() + ":" + name : name;
            e = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), qname);
        }
        parent.appendChild(e);
        return e;
    }

    /**
     * Creates a child element with a text child, as {@link #createElement(String, Element)}.
     *
     * @param name The local name.
     * @param text The text, none when null.
     * @param parent The parent element.
     * @return The new element.
     */
    public static Element createTextElement(String name, String text, Element parent)
    {
        Element e = createElement(name, parent);
        if (text != null)
        {
            e.appendChild(parent.getOwnerDocument().createTextNode(text));
        }
        return e;
    }

    /**
     * Returns the string value of an XPath (element names matched by local name).
     *
     * @param node The context node.
     * @param xpath The XPath, e.g. "./name/text()".
     * @return The string value, "" when nothing matches.
     * @throws XMLWrapperException When the XPath is invalid.
     */
    public static String getData(Node node, String xpath) throws XMLWrapperException
    {
        try
        {
            return (String) com.eibus.xml.xpath.XPath.evaluate(node, com.eibus.xml.xpath.XPath.localNames(xpath, false),
                null, XPathConstants.STRING);
        }
        catch (XPathExpressionException e)
        {
            throw new XMLWrapperException("Invalid XPath " + xpath + ": " + e.getMessage(), e);
        }
    }
}
