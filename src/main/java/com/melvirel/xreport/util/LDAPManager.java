package com.melvirel.xreport.util;

import com.melvirel.xreport.exception.XReportException;
import com.melvirel.xreport.localization.LogMessages;
import com.eibus.directory.soap.DirectoryException;
import com.eibus.directory.soap.EntryToXML;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

/**
 * this class can be used to send request to Melvirel LDAP.
 */
public class LDAPManager
{
    /**
     * Creates or updates a method type entry with the given XSD in ldap.
     *
     * @param   sName          The resource name.
     * @param   sMethodSet     The name of the method set.
     * @param   sOrganization  The organization.
     * @param   sXSD           The XSD to save.
     *
     * @throws  XReportException  In case of exceptions.
     */
    public static void createXSD(String sName, String sMethodSet, String sOrganization, String sXSD)
                          throws XReportException
    {
        int  soapMethod = 0;
        int  responseNode = 0;

        try
        {
            // Values are concatenated without escaping. With name "R1", set "Method Set XReport"
            // and organization "o=org1,cn=melvirel", the DN is "cn=R1,cn=Method Set
            // XReport,cn=method sets,o=org1,cn=melvirel".
            String  sMethodDN = "cn=" + sName + ",cn=" + sMethodSet + ",cn=method sets," + sOrganization;
            soapMethod = ConnectionManager.createSoapMethod(sOrganization, XReportProperties.LDAP_NS, "Update");

            int  iTuple = Node.createElementWithParentNS("tuple", null, soapMethod);

            LDAPDirectory  lDir = new LDAPDirectory();

            // The current entry is read straight through LDAPDirectory, not through a SOAP
            // request. When it exists, it goes into <old> so the Update changes that entry.
            try
            {
                LDAPEntry  leEntry = lDir.read(sMethodDN);

                if (leEntry != null)
                {
                    int  iOld = Node.createElementWithParentNS("old", null, iTuple);
                    EntryToXML.appendToChildren(leEntry, iOld);
                }
            }
            catch (DirectoryException de)
            {
                // Entry not found
            }

            // The <new> part is built whether or not <old> exists. Without <old>, the tuple
            // carries only the new entry.
            int  iNew = Node.createElementWithParentNS("new", null, iTuple);
            int  iEntry = Node.createElementWithParentNS("entry", null, iNew);
            Node.setAttribute(iEntry, "dn", sMethodDN);

            // The new entry holds only objectclass, cn and busmethodtypexsd. No other attribute of
            // the existing entry is sent in <new>.
            int  iOC = Node.createElementWithParentNS("objectclass", null, iEntry);
            Node.createElementWithParentNS("string", "top", iOC);
            Node.createElementWithParentNS("string", "busmethodtype", iOC);

            int  iCN = Node.createElementWithParentNS("cn", null, iEntry);
            Node.createElementWithParentNS("string", sName, iCN);

            int  iXSD = Node.createElementWithParentNS("busmethodtypexsd", null, iEntry);
            Node.createElementWithParentNS("string", sXSD, iXSD);

            responseNode = ConnectionManager.sendAndWait(soapMethod);
        }
        catch (Exception e)
        {
            // An XReportException is rethrown unchanged so its message is not wrapped twice. Any
            // other exception becomes ERR_CREATING_WSDL.
            if (e instanceof XReportException)
            {
                throw (XReportException) e;
            }

             throw new XReportException(e, LogMessages.ERR_CREATING_WSDL);
        }
        finally
        {
            // Both the request envelope and the response are freed here, because the method
            // returns nothing.
            if (soapMethod != 0)
            {
                Node.delete(Node.getRoot(soapMethod));
                soapMethod = 0;
            }

            if (responseNode != 0)
            {
                Node.delete(Node.getRoot(responseNode));
                responseNode = 0;
            }
        }
    }

    /**
     * Gets the ldap directory connection to the local node.
     *
     * @return The ldap directory connection.
     *
     * @throws XReportException In case of exceptions.
     */
    public static LDAPDirectory getLDAPDirectory()
                                          throws XReportException
    {
        // This opens the shared connector on first use.
        return ConnectionManager.getConnector().getMiddleware().getDirectory();
    }

    /**
     * Gets the LDAP object identified by the given DN.
     *
     * @param  dn                The distinguished name of the object to retrieve.
     * @param  organization      The organization for this method.
     *
     * @return                  The object node.
     *
     * @throws  XReportException In case of exceptions.
     */
    public static int getObject(String dn, String organization)
                         throws XReportException
    {
        // The caller owns the returned node and must delete it. Exceptions are not wrapped here.
        int  iReturn = 0;
        int  iSOAPMethod = 0;

        try
        {
            iSOAPMethod = ConnectionManager.createSoapMethod(organization, XReportProperties.LDAP_NS, "GetLDAPObject");

            Node.createElementWithParentNS("dn", dn, iSOAPMethod);

            iReturn = ConnectionManager.sendAndWait(iSOAPMethod);
        }
        finally
        {
            // The request envelope is freed even when sendAndWait throws.
            if (iSOAPMethod != 0)
            {
                Node.delete(Node.getRoot(iSOAPMethod));
                iSOAPMethod = 0;
            }
        }

        return iReturn;
    }

    /**
     * Executes the LDAP search. The attributes and bReturnValues parameters are not passed on; all attributes are
     * requested.
     *
     * @param   searchRoot       The location to search for the DN.
     * @param   scope            The scope for the search.
     * @param   filter           The search filter.
     * @param   attributes       The attributes to return.
     * @param   bReturnValues    Indicates if the values should also be returned.
     *
     * @return  The list of LDAP entries.
     *
     * @throws  XReportException  In case of exceptions.
     */
    public static LDAPEntry[] search(String searchRoot, int scope, String filter, String[] attributes,
                                     boolean bReturnValues)
                              throws XReportException
    {
        try
        {
            LDAPDirectory  directory = getLDAPDirectory();
            // The attributes and bReturnValues arguments are not used. null and false are passed
            // instead.
            return directory.search(searchRoot, scope, filter, null, false);
        }
        catch (DirectoryException e)
        {
            throw new XReportException(e, LogMessages.ERR_SEARCHING_LDAP);
        }
        catch (XReportException e)
        {
            throw e;
        }
    }

    /**
     * Updates LDAP with the given tuple.
     *
     * @param  tuple             The tuple to apply to LDAP.
     * @param  organization      The organization for this method.
     *
     * @throws  XReportException
     */
    public static void updateObject(int tuple, String organization)
                             throws XReportException
    {
        int  soapMethod = 0;
        int  responseNode = 0;

        try
        {
            soapMethod = ConnectionManager.createSoapMethod(organization, XReportProperties.LDAP_NS, "Update");
            // Once appended, the caller's tuple is part of the request envelope that the finally
            // block deletes, so the caller must not use or delete it afterwards.
            Node.appendToChildren(tuple, soapMethod);

            responseNode = ConnectionManager.sendAndWait(soapMethod);
        }
        finally
        {
            if (soapMethod != 0)
            {
                Node.delete(Node.getRoot(soapMethod));
                soapMethod = 0;
            }

            if (responseNode != 0)
            {
                Node.delete(Node.getRoot(responseNode));
                responseNode = 0;
            }
        }
    }

    /**
     * Updates the LDAP object identified by the given DN. If possible the new values are setup in the current object.
     *
     * @param  tuple             The tuple to apply to LDAP.
     * @param  organization      The organization for this method.
     * @param  dn                The distinguished name of the object to be updated.
     *
     * @throws  XReportException
     */
    public static void updateObject(int tuple, String organization, String dn)
                             throws XReportException
    {
        // This runs before the try, so if it throws, there is no node to free.
        int  ldapObject = getObject(dn, organization);

        try
        {
            // If the stored object has an <old> element, it is moved into the caller's tuple so
            // the Update carries the current state. Otherwise the tuple is sent as given.
            int  oldNode = Find.firstMatch(ldapObject, "?<tuple><old>");

            if (oldNode > 0)
            {
                Node.appendToChildren(oldNode, tuple);
            }

            updateObject(tuple, organization);
        }
        finally
        {
            if (ldapObject != 0)
            {
                // Deleting the read result does not touch the <old> node, because it was already
                // moved into the request.
                Node.delete(Node.getRoot(ldapObject));
                ldapObject = 0;
            }
        }
    }
}
