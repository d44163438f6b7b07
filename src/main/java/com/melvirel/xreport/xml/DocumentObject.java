package com.melvirel.xreport.xml;

import com.melvirel.xreport.exception.MelvirelException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * This class is the wrapper around the original DOM Document object.
 */
public class DocumentObject
{
	/**
	 * Document object.
	 */
	private Document document = null;

	/**
	 * Document builder.
	 */
	private DocumentBuilder documentBuilder = null;

	/**
	 * Constructor
	 */
	public DocumentObject()
	{
		DocumentBuilderFactory dbFactory = null;
		try
		{
			dbFactory = DocumentBuilderFactory.newInstance();
			// External DTDs and external general and parameter entities are turned off, so parsing
			// does not load resources the document refers to.
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilder = dbFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
		}
		catch (ParserConfigurationException e)
		{
			// If a feature is not supported, the error is only printed. The builder and document
			// stay null, and a later parse then fails with MelvirelException.
			e.printStackTrace();
		}
	}

	/**
	 * Parses the XML string and creates the DOM Document tree for it.
	 * 
	 * @param xmlString
	 * @return
	 * @throws MelvirelException
	 */
	public Document parse(String xmlString) throws MelvirelException
	{
		ByteArrayInputStream inputStream = null;
		try
		{
			// UTF-8 is a charset every Java platform must support, so the encoding catch is not
			// reached in practice.
			inputStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
			return parse(inputStream);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new MelvirelException("Encoding exception occured while parsing.", e);
		}
	}

	/**
	 * Parses the input stream and returns the document object.
	 * 
	 * @param inputStream
	 * @return
	 * @throws MelvirelException
	 */
	public Document parse(InputStream inputStream) throws MelvirelException
	{
		try
		{
			return documentBuilder.parse(inputStream);
		}
		catch (Exception e)
		{
			throw new MelvirelException("Exception occured while parsing.", e);
		}
	}

	/**
	 * Getter method for the document object.
	 * 
	 * @return Document object.
	 */
	public Document getDocument()
	{
		return document;
	}
}
