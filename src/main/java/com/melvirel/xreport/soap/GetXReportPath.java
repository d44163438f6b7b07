package com.melvirel.xreport.soap;

import com.melvirel.coe.util.xml.nom.XPathHelper;
import com.melvirel.xreport.connector.XReportTransaction;
import com.melvirel.xreport.connector.XReportTransactionObject;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.melvirel.xreport.util.XReportProperties;
import com.eibus.soap.BodyBlock;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.io.File;

/**
 * Returns the file, image and locale paths for the given xreport.
 * 
 * Example of the SOAP method being parsed
 * 
 * <pre>
 * &lt;Envelope&gt;
 *    &lt;Body&gt;
 *       &lt;GetXReportPath&gt;
 *          &lt;name&gt;xreport&lt;/name&gt;
 *       &lt;/GetXReportPath&gt;
 *    &lt;/Body&gt;
 * &lt;/Envelope&gt;
 * </pre>
 */
public class GetXReportPath extends XReportTransactionObject
{
	/**
	 * Method input parameter.
	 */
	private String	m_sGUID	= null;
    private String m_sName = null;
	/**
	 * Constructor for the transaction object.
	 *
	 * @param xtTransaction
	 * @param bbRequest
	 * @param bbResponse
	 */
	public GetXReportPath(XReportTransaction xtTransaction, BodyBlock bbRequest, BodyBlock bbResponse)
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
		// None
	}

	/**
	 * Adds the report paths to the response, based on the GUID if given, otherwise on the name.
	 * 
	 * @see com.melvirel.xreport.connector.XReportTransactionObject#commit()
	 */
	@Override
	public void commit()
	{
		int iResponse = getResponse().getXMLNode();
		Document dDoc = Node.getDocument(iResponse);

		// When both are given, the GUID takes precedence over the name.
		if (this.m_sGUID != null)
		{
		    // For example, install dir "C:\Melvirel" and GUID "abc" give
		    // "C:/Melvirel/Web/xreport/runtime/abc/". The images and locales paths are built from
		    // that.
		    String sCompiledReportPath = "/Web/xreport/runtime/"+this.m_sGUID+"/";
		    String sAbsoluteReportPath = EIBProperties.getInstallDir() + sCompiledReportPath;
		    // Backslashes from the install dir are turned into forward slashes so the path uses
		    // one separator throughout.
		    sAbsoluteReportPath = sAbsoluteReportPath.replaceAll("\\\\", "/");
			dDoc.createElementWithParentNS("guid", this.m_sGUID, getResponse().getXMLNode());
			dDoc.createElementWithParentNS("FilePath", sAbsoluteReportPath, getResponse().getXMLNode());
			dDoc.createElementWithParentNS("ImagePath", sAbsoluteReportPath + "images", getResponse().getXMLNode());
			dDoc.createElementWithParentNS("LocalePath", sAbsoluteReportPath + "locales", getResponse().getXMLNode());
		}
		else
		{
		    dDoc.createElementWithParentNS("name", m_sName, getResponse().getXMLNode());
			// In the name branch the install dir is returned unchanged, and no locale path is
			// given.
			dDoc.createElementWithParentNS("FilePath", EIBProperties.getInstallDir(), getResponse().getXMLNode());

			String imagePath = XReportProperties.getImagePath(this.m_sName);
			File imageFolder = new File(imagePath);
			// ImagePath is added only when the folder exists on disk.
			if (imageFolder.exists())
			{
				dDoc.createElementWithParentNS("ImagePath", imagePath, getResponse().getXMLNode());
			}
		}
	}

	/**
	 * Get the input parameters from the SOAP method.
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
		// Create an xmlinfo structure and load it with the namepace)
		XPathMetaInfo xmi = new XPathMetaInfo();
		xmi.addNamespaceBinding("ns", sNamespaceURI);

		this.m_sName = XPathHelper.getStringValue(iRequestNode, "./ns:name/text()", xmi);
		this.m_sGUID = XPathHelper.getStringValue(iRequestNode, "./ns:guid/text()", xmi);

		// Either name or guid must be present and non-empty; neither is required on its own.
		if (((m_sName == null) || (m_sName.length() == 0)) && ((m_sGUID == null) || (m_sGUID.length() == 0)))
		{

			throw new XReportException(LogMessages.ERR_MISSING_REQ_PARAMETER, "name/guid");
		}
	}
}
