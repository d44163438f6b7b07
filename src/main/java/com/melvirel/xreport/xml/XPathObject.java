package com.melvirel.xreport.xml;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is the wrapper to XPath expression evaluator.
 */
public class XPathObject
{
	/**
	 * XPath instance.
	 */
	private XPath xPath = null;

	/**
	 * XPath expression.
	 */
	private String expression = null;

	/**
	 * Constructor
	 * 
	 * @param expression
	 */
	public XPathObject(final String expression)
	{
		// The expression is compiled at every evaluation, so syntax errors appear only then. XPath
		// instances are not thread-safe, so this object should not be shared between threads.
		this.expression = expression;
		XPathFactory factory = XPathFactory.newInstance();
		xPath = factory.newXPath();
	}
	
	/**
	 * Evaluates the xpath expression and returns the list of matching nodes.
	 * 
	 * @param node
	 * @return
	 */
	public NodeList selectNodeList(Node node)
	{
		NodeList nodeList = null;
		try
		{
			// Returns null after printing the error when the expression fails to compile or
			// evaluate, so callers must check for null.
			nodeList = (NodeList) xPath.evaluate(expression, node, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
		}
		return nodeList;
	}

	/**
	 * Evaluates the xpath expression and returns the node's value as string.
	 * 
	 * @param node
	 * @return
	 */
	public String evaluateToString(Node node)
	{
		try
		{
			// A failed evaluation returns null, while a valid expression with no match returns an
			// empty string.
			return (String) xPath.evaluate(expression, node, XPathConstants.STRING);
		}
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Getter method for xPath instance used in this class.
	 * 
	 * @return
	 */
	public XPath getXPath()
	{
		return xPath;
	}

	/**
	 * Returns the expression used in this xPath object.
	 * 
	 * @return
	 */
	public String getExpression()
	{
		return expression;
	}
}
