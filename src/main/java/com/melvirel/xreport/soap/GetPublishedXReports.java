package com.melvirel.xreport.soap;

import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.xreport.connector.XReportTransaction;
import com.melvirel.xreport.connector.XReportTransactionObject;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.util.LDAPManager;
import com.eibus.directory.soap.LDAPUtil;
import com.eibus.soap.BodyBlock;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPathMetaInfo;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

/**
 * A custom Melvirel transaction object implementing the GetPublishedXReports method.
 */
public class GetPublishedXReports extends XReportTransactionObject
{
	/**
	 * Node containing the reports
	 */
	private int	reports;

	/**
	 * Basic constructor for the transaction object.
	 *
	 * @param xtTransaction
	 * @param bbRequest
	 * @param bbResponse
	 */
	public GetPublishedXReports(XReportTransaction xtTransaction, BodyBlock bbRequest, BodyBlock bbResponse)
	{
		super(xtTransaction, bbRequest, bbResponse);
	}

	/**
	 * Aborts all actions.
	 * 
	 * @see com.melvirel.xreport.connector.XReportTransactionObject#abort()
	 */
	@Override
	public void abort()
	{
		// The reports found in prepare never reach the response, so they are freed here.
		if (this.reports != 0)
		{
			Node.delete(this.reports);
			this.reports = 0;
		}
	}

	/**
	 * Commits all actions. Adds the found reports inside the response.
	 * 
	 * @see com.melvirel.xreport.connector.XReportTransactionObject#commit()
	 */
	@Override
	public void commit()
	{
		// Reports stays 0 when the search found no entries, and the response then gets nothing.
		if (this.reports != 0)
		{
			// A copy of the working node goes into the response, and the original is then freed.
			Node.duplicateAndAppendToChildren(this.reports, this.reports, getResponse().getXMLNode());
			Node.delete(this.reports);
			this.reports = 0;
		}
	}

	/**
	 * Searches LDAP for the published XReports under the requested root.
	 *
	 * @throws XReportException
	 * 
	 * @see com.melvirel.xreport.connector.XReportTransactionObject#prepare()
	 */
	@Override
	public void prepare() throws XReportException
	{
		int iRequestNode = getRequest().getXMLNode();
		String sNamespaceURI = Node.getNamespaceURI(iRequestNode);

		XPathMetaInfo xmi = new XPathMetaInfo();
		xmi.addNamespaceBinding("ns", sNamespaceURI);

		// The dn is optional. Without it the search starts at the configured ldap.root, and the
		// results are filtered by organization.
		String sSearchRoot = XPathHelper.getStringValue(iRequestNode, "./ns:dn/text()", xmi, null);
		String sOrganization = this.getTransaction().getOrganization();

		boolean isSearchFromRoot = false;
		if (sSearchRoot == null)
		{
			sSearchRoot = EIBProperties.getProperty("ldap.root");
			isSearchFromRoot = true;
		}
		
		this.reports = this.getPublishedXReports(sSearchRoot, sOrganization, isSearchFromRoot);
	}

	/**
	 * Appends the passed report entry into the specified node under the root element.
	 *
	 * @param leReportEntry
	 * @param iRootNode
	 */
	private void addReportToResponse(LDAPEntry leReportEntry, int iRootNode)
	{
		// Null entries are logged and skipped.
		if (leReportEntry == null)
		{
		    if (this.getLogger().isWarningEnabled())
            {
                this.getLogger().warn(null, LogMessages.WRN_KDAP_ENTRY_NULL, new Object[0]);
            }
			return;
		}

		String sMethodDN = null;
		String sMethodName = null;
		String sNamespace = null;
		String sMethodSetDN = null;
		String sMethodSetName = null;
		int iXReport = 0;
		int iMethodSetNode = 0;
		int iWSDL = 0;

		sMethodDN = leReportEntry.getDN();
		sMethodName = leReportEntry.getAttribute("cn").getStringValue();

		iWSDL = 0;

		int iImplementation = 0;

		try
		{
			// Both XML nodes are created in the response document and are always deleted in the
			// finally block. Only values read from them go into the output.
			iWSDL = LDAPUtil.getXMLNode(leReportEntry, "busmethodsignature", Node.getDocument(iRootNode));
			iImplementation = LDAPUtil.getXMLNode(leReportEntry, "busmethodimplementation", Node.getDocument(iRootNode));

			// A method without a signature is logged and left out of the output.
			if (iWSDL == 0)
			{
			    if (this.getLogger().isWarningEnabled())
                {
			        this.getLogger().warn(null, LogMessages.WRN_NO_WSDL_FOUND, new Object[]{ sMethodDN });
                }
			}
			else
			{
				sNamespace = Node.getAttribute(iWSDL, "targetNamespace", "");

				// Creates the xml in the form
				// <method set>
				// The name of the method set
				// The DN of the method set
				// The namespace of the method set
				// The method under that method set
				// The GUID of the method
				// And the name of the method

				sMethodSetDN = sMethodDN.substring(sMethodDN.indexOf(",") + 1);
				// The set DN drops the first RDN of the method DN, and the set name is the value
				// of the next RDN. For example "cn=M,cn=S,o=x" gives "cn=S,o=x" and the name "S".
				sMethodSetName = sMethodSetDN.substring(sMethodSetDN.indexOf("=") + 1, sMethodSetDN.indexOf(","));

				// An existing methodset element with the same DN is reused, so the reports of one
				// set are grouped together. The namespace of the set comes from the first report
				// seen.
				iMethodSetNode = Find.firstMatch(iRootNode, "<><methodset><dn>\"" + sMethodSetDN + "\".parent.parent");

				if (iMethodSetNode == 0)
				{
					iMethodSetNode = Node.createElement("methodset", iRootNode);

					Node.createTextElement("name", sMethodSetName, iMethodSetNode);
					Node.createTextElement("dn", sMethodSetDN, iMethodSetNode);
					Node.createTextElement("namespace", sNamespace, iMethodSetNode);
				}

				iXReport = Node.createElement("xreport", iMethodSetNode);
				Node.setAttribute(iXReport, "name", sMethodName);
				// The GUID is the first guid text found anywhere in the implementation XML.
				Node.setAttribute(iXReport, "guid", XPathHelper.getStringValue(iImplementation, "//guid/text()"));
			}
		}
		finally
		{
			if (iWSDL != 0)
			{
				Node.delete(iWSDL);
				iWSDL = 0;
			}

			if (iImplementation != 0)
			{
				Node.delete(iImplementation);
				iImplementation = 0;
			}
		}
	}

	/**
	 * Returns all published XReports under the specified root.
	 * 
	 * Example of the returned structure:
	 * 
	 * <pre>
	 * &lt;Envelope&gt;
	 *    &lt;Body&gt;
	 *       &lt;GetPublishedXReports&gt;
	 *          &lt;xreports&gt;
	 *             &lt;methodset&gt;
	 *                &lt;name&gt;methodset&lt;/name&gt;
	 *                &lt;dn&gt;busmethodset cn=methodset, o=abc&lt;/dn&gt;
	 *                &lt;namespace&gt;http://schemas.melvirel.com/1.0/ldap&lt;/namespace&gt;
	 *             &lt;/methodset&gt;
	 *             &lt;methodset&gt;
	 *                &lt;name&gt;methodset&lt;/name&gt;
	 *                &lt;dn&gt;busmethodset cn=methodset, o=abc&lt;/dn&gt;
	 *                &lt;namespace&gt;http://schemas.melvirel.com/1.0/ldap&lt;/namespace&gt;
	 *                &lt;xreport name="methodxreport" guid="1234" /&gt;
	 *             &lt;/methodset&gt;
	 *             &lt;methodset&gt;
	 *                &lt;name&gt;methodset&lt;/name&gt;
	 *                &lt;dn&gt;busmethodset cn=methodset, o=abc&lt;/dn&gt;
	 *                &lt;namespace&gt;http://schemas.melvirel.com/1.0/ldap&lt;/namespace&gt;
	 *                &lt;xreport name="methodxreport" guid="1234" /&gt;
	 *                &lt;xreport name="methodxreport" guid="1234" /&gt;
	 *             &lt;/methodset&gt;
	 *          &lt;/xreports&gt;
	 *       &lt;/GetPublishedXReports&gt;
	 *    &lt;/Body&gt;
	 * &lt;/Envelope&gt;
	 * </pre>
	 * 
	 * @return The node containing the list of Xreports.
	 * @throws XReportException
	 */
	private int getPublishedXReports(String searchRoot, String organization, boolean isSearchFromRoot) throws XReportException
	{
		// Always search using ldap and return the complete xreport busmethod
		String filter = "&(objectclass=busmethod)(busmethodimplementation=<implementation type=\"XReport\">*)";
		// This selects busmethods in the whole subtree whose implementation text starts with an
		// XReport implementation element.
		LDAPEntry[] entries = LDAPManager.search(searchRoot, LDAPConnection.SCOPE_SUB, filter, null, false);
		int xreports = 0;

		// The container is created without a parent. If entries exist but all are filtered out, an
		// empty xreports element is still returned.
		if (entries.length > 0)
		{
			xreports = Node.getDocument(getResponse().getXMLNode()).createElement("xreports");
		}

		if (isSearchFromRoot)
		{
			// This is the super organization which get a list of all xreports. Remove the
			// xreports which belong to some other organization
			String dn = null;

			for (int i = 0; i < entries.length; i++)
			{
				dn = entries[i].getDN();

				// For a root search, an entry is kept when its DN contains the organization or
				// does not lie under "cn=method sets". This is a substring test on the DN.
				if (dn.indexOf(organization) != -1 || dn.indexOf("cn=method sets") == -1)
				{
					addReportToResponse(entries[i], xreports);
				}
			}
		}
		else
		{
			for (int i = 0; i < entries.length; i++)
			{
				addReportToResponse(entries[i], xreports);
			}
		}
		return xreports;
	}
}
