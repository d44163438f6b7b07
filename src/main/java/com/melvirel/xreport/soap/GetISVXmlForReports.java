package com.melvirel.xreport.soap;

import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.xreport.connector.XReportTransaction;
import com.melvirel.xreport.connector.XReportTransactionObject;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.util.GUIDBasedUtils;
import com.eibus.soap.BodyBlock;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.XMLException;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.io.File;

/**
 * Returns the ISV xml for specified xreports.
 */
public class GetISVXmlForReports extends XReportTransactionObject
{
	/**
	 * Constructor.
	 *
	 * @param xtTransaction
	 * @param bbRequest
	 * @param bbResponse
	 */
	public GetISVXmlForReports(XReportTransaction xtTransaction, BodyBlock bbRequest, BodyBlock bbResponse)
	{
		super(xtTransaction, bbRequest, bbResponse);
	}

	/**
	 * 
	 * @see com.melvirel.xreport.connector.XReportTransactionObject#abort()
	 */
	@Override
	public void abort()
	{
		// Nothing to do here
	}

	/**
	 * 
	 * @see com.melvirel.xreport.connector.XReportTransactionObject#commit()
	 */
	@Override
	public void commit()
	{
		// Nothing to do here
	}

	/**
	 * Returns the ISV xml for specified xreports.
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

		// GUIDs are read from guids/guid elements in the request's own namespace. Without any,
		// nothing is added to the response, not even the loader element.
		int[] aiGUIDs = XPathHelper.selectNodes(iRequestNode, "./ns:guids/ns:guid", xmi);
		if (aiGUIDs.length > 0)
		{
			if (getLogger().isDebugEnabled())
			{
				getLogger().debug("Creating ISV XML for " + aiGUIDs.length + " reports.");
			}

			// A single loader element is created, and every publish file is appended under it.
			int iXReportsLoader = createLoaderBase(getResponse().getXMLNode());

            for (int iGUID : aiGUIDs)
            {
                // An empty guid element is only logged and skipped. A GUID whose publish file is
                // missing throws and stops the remaining GUIDs.
                String sGUID = Node.getDataWithDefault(iGUID, "");
                if (sGUID.length() > 0)
                {
                    this.createISVXMLForReport(sGUID, iXReportsLoader);
                }
                else
                {
                    this.getLogger().warn(null, LogMessages.WRN_COULD_NOT_FIND_GUID,
                            new Object[] { Node.writeToString(iGUID, false) });
                }
            }
		}
	}

	/**
	 * Loads the publish file of the given report and appends it to the loader node.
	 *
	 * @param sGUID
	 * @param iXReportsLoader
	 * @throws XReportException 
	 */
	private void createISVXMLForReport(String sGUID, int iXReportsLoader) throws XReportException
	{
		File fCompiledFile = new File(GUIDBasedUtils.getAbsoluteRuntimeLocation(sGUID));
		File fPublishFile = new File(fCompiledFile, "publish.xml");
		// The GUID is checked to be a single folder name before any file is read. A rejected GUID
		// and a missing publish file give the same error.
		if (!isSingleName(sGUID) || !fPublishFile.exists())
		{
			throw new XReportException(LogMessages.ERR_MISSING_PUBLISH_FILE, sGUID, fPublishFile.getAbsolutePath());
		}

		int iPublishData = 0;
		try
		{
			// The file is loaded into the response document, so its node can be appended to the
			// loader without copying.
			iPublishData = Node.getDocument(iXReportsLoader).load(fPublishFile.getAbsolutePath());
		}
		catch (XMLException e)
		{
			//This should never happen. The publish file should always be correct XML.
			if (getLogger().isDebugEnabled())
			{
				getLogger().debug("Publish file is incorrect XML which should not be the case!", e);
			}
			throw new XReportException(e, LogMessages.ERR_NOM_XML_PARSING, fPublishFile.getAbsolutePath());
		}

		Node.appendToChildren(iPublishData, iXReportsLoader);
	}

	/**
	 * Checks that the GUID is a single folder name and does not point outside the runtime location.
	 *
	 * @param sGUID
	 * @return true if the GUID contains no path separators or relative folder references.
	 */
	private static boolean isSingleName(String sGUID)
	{
		// Both separators are checked as well as the platform one, so the result does not depend
		// on the OS. For example "abc" passes, while "a/b", "a\b", "." and ".." fail.
		return sGUID.indexOf('/') < 0 && sGUID.indexOf('\\') < 0 && sGUID.indexOf(File.separatorChar) < 0
				&& !".".equals(sGUID) && !"..".equals(sGUID);
	}

	/**
	 * Creates the basic structure for the report xml.
	 *
	 * @param iParent
	 * @return
	 */
	private int createLoaderBase(int iParent)
	{
		int iReturn = 0;

		iReturn = Node.createElement("xreports", iParent);
		Node.setAttribute(iReturn, "loader", "com.melvirel.xreport.isv.XReportsISVLoader");
		Node.setAttribute(iReturn, "description", "XReports");

		return iReturn;
	}
}
