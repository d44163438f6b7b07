package com.melvirel.xreport.soap;

import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.xreport.connector.XReportTransaction;
import com.melvirel.xreport.connector.XReportTransactionObject;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.util.wsdl.WSDLReader;
import com.eibus.soap.BodyBlock;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPathMetaInfo;

/**
 * A custom Melvirel transaction object implementing the GetMethodFields method.
 */
public class GetMethodFields extends XReportTransactionObject
{
	/**
	 * The instance for the WSDL method definition
	 */
	private int m_iInstance = 0;

	/**
	 * Basic constructor for the transaction object.
	 *
	 * @param xtTransaction
	 * @param bbRequest
	 * @param bbResponse
	 */
	public GetMethodFields(XReportTransaction xtTransaction, BodyBlock bbRequest, BodyBlock bbResponse)
	{
		super(xtTransaction, bbRequest, bbResponse);
	}

	/**
	 * Aborts all actions. Deletes the instance node from memory copied from WSDL.
	 * 
	 * @see com.melvirel.xreport.connector.XReportTransactionObject#abort()
	 */
	public void abort()
	{
		// Abort frees the instance only when prepare produced one and commit has not taken it.
		if (m_iInstance != 0)
		{
			Node.delete(m_iInstance);
			m_iInstance = 0;
		}
	}

	/**
	 * Commits all actions. Adds the created instance node inside the response.
	 * 
	 * @see com.melvirel.xreport.connector.XReportTransactionObject#commit()
	 */
	public void commit()
	{
		// Ownership moves into the response. The field is cleared so a later abort cannot delete a
		// node that now belongs to the response.
		Node.appendToChildren(m_iInstance, getResponse().getXMLNode());
		m_iInstance = 0;
	}

	/**
	 * Get the instance for the method using the WSDL on the server.
	 *
	 * @throws XReportException
	 * 
	 * @see com.melvirel.xreport.connector.XReportTransactionObject#prepare()
	 */
	public void prepare() throws XReportException
	{
		int iRequestNode = getRequest().getXMLNode();
		String sNamespaceURI = Node.getNamespaceURI(iRequestNode);

		XPathMetaInfo xmi = new XPathMetaInfo();
		xmi.addNamespaceBinding("ns", sNamespaceURI);

		String sMethod = XPathHelper.getStringValue(iRequestNode, "./ns:method/text()", xmi);
		String sNamespace = XPathHelper.getStringValue(iRequestNode, "./ns:namespace/text()", xmi);

		// The version is optional and defaults to "organization". Method and namespace are
		// required.
		String sVersion = XPathHelper.getStringValue(iRequestNode, "./ns:version/text()", xmi, "organization");

		if ((sMethod == null) || (sMethod.length() == 0))
		{
			throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "method");
		}

		if ((sNamespace == null) || (sNamespace.length() == 0))
		{
			throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "namespace");
		}

		// The instance is built for the caller's organization and user.
		m_iInstance = WSDLReader.getInstanceFromWSDLDefinition(sMethod, sNamespace, sVersion, getTransaction()
				.getOrganization(), getTransaction().getUser());

		if (getLogger().isDebugEnabled())
		{
			getLogger().debug("The instance for this method:\n" + Node.writeToString(m_iInstance, false));
		}

		// Moves the contents of the old tuple parts into the first tuple and removes the rest
		int[] tupleNodes = Find.match(m_iInstance, "?<tuple>");
		// With tuples T0, T1 and T2, the contents of T1 and T2 are merged into T0, then T1 and T2
		// are deleted. A single tuple is left as it is.
		if(tupleNodes.length > 1) {
			int tupleNode = tupleNodes[1];
			// This walks the siblings of the second tuple, not the match array.
			while(tupleNode != 0) {
				int businessElement = Find.firstMatch(tupleNode, "<><old>fChild");
				// The children of the business element under old, from its first child to the end,
				// move into the element with the same local name in the first tuple.
				Node.appendToChildren(Node.getFirstChild(businessElement), 0, Find.firstMatch(tupleNodes[0], "?<" + Node.getLocalName(businessElement) + ">"));
				// The next sibling is read before the delete, because it cannot be reached
				// afterwards.
				int nextSibling = Node.getNextSibling(tupleNode);
				Node.delete(tupleNode);
				tupleNode = nextSibling;
			}
		}
	}
}
