package com.melvirel.xreport.soap;

import com.melvirel.xreport.connector.XReportTransaction;
import com.melvirel.xreport.connector.XReportTransactionObject;
import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.util.LDAPManager;
import com.eibus.directory.soap.LDAPUtil;
import com.eibus.soap.BodyBlock;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

/**
 * <p>
 * This class handles the <code>ReadMailProfile</code> transaction in xreport connector.
 * </p>
 */
public class ReadMailProfiles extends XReportTransactionObject 
{
    /**
     * Creates a new XReportTransactionObject.
     * 
     * @param xtTransaction The parent XReportTransaction.
     * @param bbRequest The SOAP request block.
     * @param bbResponse The SOAP response block.
     */
    public ReadMailProfiles(XReportTransaction xtTransaction, BodyBlock bbRequest, BodyBlock bbResponse)
    {
        super(xtTransaction, bbRequest, bbResponse);
    }

    /**
     * @see com.melvirel.xreport.connector.XReportTransactionObject#abort()
     */
    @Override
    public void abort()
    {
    }

    /**
     * @see com.melvirel.xreport.connector.XReportTransactionObject#commit()
     */
    @Override
    public void commit()
    {
    }

    /**
     * Populates the mail profiles from the ldap in the response body block.
     * 
     * @throws XReportException in case of errors.
     * @see com.melvirel.xreport.connector.XReportTransactionObject#prepare()
     */
    @Override
    public void prepare() throws XReportException
    {
        String filter = "&(objectclass=bususerprofile)";  //$NON-NLS-1$
        // Search the whole subtree (scope 2).
        LDAPEntry[] ldapEntries = LDAPManager.search(getTransaction().getOrganization(), LDAPConnection.SCOPE_SUB, filter, null,
          false);
        Document document = getTransaction().getXReportConnector().getSOAPProcessor().getDocument();
        addMailProfiles(ldapEntries, document);
    }

    /**
     * Adds the mail profiles of the ldap entries to the response.
     * 
     * @param ldapEntries reference to the ldap entries
     * @param document reference  to the document.
     * @throws XReportException in case of errors.
     */
    private void addMailProfiles(LDAPEntry[] ldapEntries, Document document) throws XReportException
    {
        int iBook = Node.createElementWithParentNS("book", null, getResponse().getXMLNode());  //$NON-NLS-1$
        
        for (LDAPEntry ldapEntry : ldapEntries)
        {
            int iProfile = LDAPUtil.getXMLNode(ldapEntry, "profile", document);
            Node.appendToChildren(iProfile, iProfile, iBook);
        }
    }
}
