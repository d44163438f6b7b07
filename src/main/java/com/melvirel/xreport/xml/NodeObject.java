package com.melvirel.xreport.xml;

import com.melvirel.xreport.exception.MelvirelException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class has all the static methods to create or modify XML nodes.
 * 
 */
public class NodeObject
{
	/**
	 * CDATA tag start
	 */
	private static final String CDATA_START_TAG = "<![CDATA[";

	/**
	 * CDATA tag end
	 */
	private static final String CDATA_END_TAG = "]]>";

	/**
	 * XML root tag string representation.
	 */
	private static final String XML_ROOT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * Constructs following XML structure and appends it to the parent passed as argument.
	 * 
	 * <tag>text</tag>
	 * 
	 * @param tag
	 * @param text
	 * @param parent
	 * @return
	 */
	public static Node createTextElement(String tag, String text, Node parent)
	{
		// The parent must not itself be a Document, because its owner document is null.
		Document document = parent.getOwnerDocument();
		Element element = document.createElement(tag);
		Text value = document.createTextNode(text);
		element.appendChild(value);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Sets the text value of the node passed as argument to the value specified.
	 * 
	 * @param text
	 * @param parent
	 */
	public static void setTextElement(String text, Node parent)
	{
		Document document = parent.getOwnerDocument();
		// Only the first child is updated. If that child is an element, setting its node value has
		// no effect.
		Node textNode = parent.getFirstChild();
		if (textNode == null)
		{
			textNode = document.createTextNode(text);
			parent.appendChild(textNode);
		}
		else
		{
			textNode.setNodeValue(text);
		}
	}

	/**
	 * Constructs the DOM element object out of the XML string.
	 * 
	 * @param query
	 * @return
	 */
	public static Element getElementFromString(String query) throws MelvirelException
	{
		try
		{
			// Each call parses into a new document. The element must be imported before it is
			// added to another document.
			return new DocumentObject().parse(query).getDocumentElement();
		}
		catch (MelvirelException e)
		{
			throw e;
		}
	}

	/**
	 * Writes the DOM tree into a string.
	 * 
	 * @param node
	 * @return
	 */
	public static String writeToString(Node node)
	{
		// Null input returns null. Comments, doctypes and other unlisted node types write nothing.
		// On an exception, the text built so far is returned.
		StringBuffer xmlString = new StringBuffer("");
		try
		{
			if (node == null)
			{
				return null;
			}

			int type = node.getNodeType();
			switch (type)
			{
				case Node.DOCUMENT_NODE:
					{
						xmlString.append(XML_ROOT);

						NodeList children = node.getChildNodes();
						for (int i = 0; i < children.getLength(); i++)
						{
							xmlString.append(writeToString(children.item(i)));
						}
						break;
					}

				case Node.ENTITY_REFERENCE_NODE:
					{
						NodeList children = node.getChildNodes();
						if (children != null)
						{
							for (int i = 0; i < children.getLength(); i++)
							{
								xmlString.append(writeToString(children.item(i)));
							}
						}
						break;
					}

				case Node.ELEMENT_NODE:
					{
						xmlString.append('<' + node.getNodeName());

						NamedNodeMap nodeMap = node.getAttributes();
						for (int i = 0; i < nodeMap.getLength(); i++)
						{
							Attr attr = (Attr) nodeMap.item(i);
							// Attribute values pass through normalize, so tabs and line breaks
							// become character references.
							xmlString.append(' ' + attr.getNodeName() + "=\"" + normalize(attr.getNodeValue()) + '"');
						}

						xmlString.append(">");

						NodeList children = node.getChildNodes();
						if (children != null)
						{
							for (int i = 0; i < children.getLength(); i++)
							{
								xmlString.append(writeToString(children.item(i)));
							}
						}
						break;
					}

				case Node.TEXT_NODE:
					xmlString.append(normalize(node.getNodeValue()));
					break;

				case Node.PROCESSING_INSTRUCTION_NODE:
					{
						xmlString.append("<?" + node.getNodeName());
						String data = node.getNodeValue();
						if (data != null && data.length() > 0)
						{
							xmlString.append(' ' + data);
						}
						xmlString.append("?>");
						break;
					}

				case Node.CDATA_SECTION_NODE:
					{
						// CDATA content is written verbatim, without escaping.
						xmlString.append(CDATA_START_TAG + node.getNodeValue() + CDATA_END_TAG);
						break;
					}
			}

			// The end tag is written after the children, so empty elements come out as a start and
			// end tag pair, never self-closing.
			if (type == Node.ELEMENT_NODE)
			{
				xmlString.append("</" + node.getNodeName() + ">");
			}

		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		return xmlString.toString();
	}

	/*
	 * Protected Methods
	 */

	/**
	 * Normalizes the given string to remove the characters which are not allowed in xml format
	 * 
	 * @param string
	 * @return
	 */
	protected static String normalize(String string)
	{
		StringBuffer stringBuffer = new StringBuffer();

		// An empty string is returned unchanged. Null input throws NullPointerException.
		if (string.length() <= 0)
		{
			return string;
		}

		for (int i = 0; i < string.length(); i++)
		{
			char character = string.charAt(i);
			switch (character)
			{
				case '<':
					{
						stringBuffer.append("&lt;");
						break;
					}

				case '>':
					{
						stringBuffer.append("&gt;");
						break;
					}

				case '&':
					{
						stringBuffer.append("&amp;");
						break;
					}

				case '"':
					{
						stringBuffer.append("&quot;");
						break;
					}

				case '\'':
					{
						stringBuffer.append("&apos;");
						break;
					}

				case '\n':
				case '\r':
					{
						// For example, '\n' is written as "&#10;" and '\r' as "&#13;".
						stringBuffer.append("&#");
						stringBuffer.append(Integer.toString(character));
						stringBuffer.append(';');
						break;
					}

				// Tabs are written as "&#9;".
				case 0x9:
					{
						stringBuffer.append("&#9;");
						break;
					}

				default:
					{
						stringBuffer.append(character);
						break;
					}
			}
		}
		return stringBuffer.toString();
	}

}
