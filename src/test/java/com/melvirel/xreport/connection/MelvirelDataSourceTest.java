/*
 * Tests a report data source that runs a soap dataset query through a connection whose client is
 * swapped for a stub returning one fixed response. The first test walks the records with next()
 * and reads fields by path, so each order must carry the customer from the tuple its href names.
 * The second checks how directory field types map to Java class names. The third checks that a
 * connection whose client fails to initialize reports itself as not connected.
 */
package com.melvirel.xreport.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.melvirel.coe.util.cgc.config.IAuthenticationConfiguration;
import com.melvirel.coe.util.cgc.config.ICGCConfiguration;
import com.melvirel.coe.util.xml.dom.XMLHelper;
import com.melvirel.xreport.soap.MelvirelSoapClientForBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The report data that a soap dataset reads through a connection, and the connection itself.
 */
public class MelvirelDataSourceTest
{
    /**
     * The stub below ignores the request element, so this query only has to parse; it names the
     * method, its namespace and empty dataset parameters.
     */
    private static final String QUERY = "<dataset methodset=\"cn=Sample Data\"><commandtext><method>GetOrders</method>"
        + "<namespace>urn:orders</namespace></commandtext><datasetparameters/></dataset>";

    /**
     * Two orders refer to one customer tuple; the first order has a negative amount.
     */
    private static final String RESPONSE = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<SOAP:Body><GetOrdersResponse>"
        + "<tuple><old><Order><product>Refund</product><amount>-12.50</amount><Customer href=\"#c1\"/></Order></old></tuple>"
        + "<tuple><old><Order><product>Anvil</product><amount>99.00</amount><Customer href=\"#c1\"/></Order></old></tuple>"
        + "<tuple id=\"c1\"><old><Customer><name>ACME</name></Customer></old></tuple>"
        + "</GetOrdersResponse></SOAP:Body></SOAP:Envelope>";

    @Test
    public void everyReferrerGetsTheReferencedTupleAndAmountsKeepTheirSign() throws Exception
    {
        MelvirelConnection mcConnection = new MelvirelConnection();
        // Setting the field directly skips createConnection, so no bus or gateway setup runs
        // before the data source sends its query.
        mcConnection.soapClient = new IMelvirelSoapClient()
        {
            public void initializeForBus(String sOrganization, String sUser)
            {
            }

            public void initializeForWebGateway(IAuthenticationConfiguration acAuth, ICGCConfiguration ccConfig)
            {
            }

            public Element sendAndWait(Element eMethod, String sOrganization)
            {
                // Parsed without namespace awareness, so "SOAP:Envelope" keeps its prefix; every
                // call returns a fresh copy of RESPONSE whatever method element comes in.
                return XMLHelper.createDocumentFromXML(RESPONSE, false).getDocumentElement();
            }
        };
        // An empty map means the query runs with no report parameters.
        MelvirelDataSource mdsSource = new MelvirelDataSource(mcConnection, QUERY, new HashMap<Object, Object>());

        List<String> lRecords = new ArrayList<>();
        // The expected list below shows that only the two Order tuples yield records; the customer
        // tuple c1 is reached only through references and gives no row of its own.
        while (mdsSource.next())
        {
            // "Customer/name" follows href "#c1" to the tuple with id c1, so both rows read ACME;
            // the amount is read as BigDecimal.
            lRecords.add(mdsSource.getFieldValue(field("Order/product", "java.lang.String")) + " "
                + mdsSource.getFieldValue(field("Order/amount", "java.math.BigDecimal")) + " "
                + mdsSource.getFieldValue(field("Customer/name", "java.lang.String")));
        }

        // The rows keep document order, and "-12.50" keeps both its minus sign and its two
        // decimals.
        assertEquals(List.of("Refund -12.50 ACME", "Anvil 99.00 ACME"), lRecords);
    }

    @Test
    public void directoryTypesGiveTheirJavaTypes()
    {
        assertEquals("java.lang.Long", Util.getMelvirelFieldType("long"));
        assertEquals("java.math.BigDecimal", Util.getMelvirelFieldType("decimal"));
        // Binary content maps to a String, not to a byte array.
        assertEquals("java.lang.String", Util.getMelvirelFieldType("base64Binary"));
    }

    @Test
    public void failedClientIsNotKeptAsAConnection()
    {
        // This factory setting is static, so it stays in force for any later test in the same JVM.
        MelvirelSoapClientFactory.setSoapClientClass(MelvirelSoapClientForBus.class);
        MelvirelConnection mcConnection = new MelvirelConnection();
        try
        {
            // The bus client has no web gateway mode, so its initialization fails.
            mcConnection.createConnection("http://gateway.example.com/", "jdoe", "secret", "o=demo", 0);
            // Reached only if createConnection returns normally, which fails the test.
            fail();
        }
        catch (IllegalArgumentException e)
        {
            // After the failed initialization the connection must not report itself as connected.
            assertFalse(mcConnection.isConnected());
        }
    }

    /**
     * Name and description both hold the path, e.g. "Order/amount", so the lookup works whichever
     * of the two the data source reads.
     */
    private static JRDesignField field(String sDescription, String sClass)
    {
        JRDesignField jdfField = new JRDesignField();
        jdfField.setName(sDescription);
        jdfField.setDescription(sDescription);
        jdfField.setValueClassName(sClass);
        return jdfField;
    }
}
