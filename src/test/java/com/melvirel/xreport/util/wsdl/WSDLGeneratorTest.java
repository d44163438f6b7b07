/*
 * Tests the report parameters written into a generated WSDL. Each test wraps parameter elements in
 * a jasperReport root, passes them to WSDLGenerator through wsdl, and checks the WSDL text.
 */
package com.melvirel.xreport.util.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import org.junit.Test;

/**
 * The report parameters in a published report's WSDL.
 */
public class WSDLGeneratorTest
{
    @Test
    public void reportParametersOtherThanOrganizationAndUserAreListed() throws Exception
    {
        // With only ORGANIZATION and USER, the count stays 1, so neither parameter gets an element
        // of its own.
        assertEquals(1, reportParameterElements("<parameter name=\"ORGANIZATION\"/><parameter name=\"USER\"/>"));
        assertEquals(2, reportParameterElements("<parameter name=\"USER\"/><parameter name=\"Title\"/>"));
        assertTrue(wsdl("<parameter name=\"Title\"/>").contains("<xsd:attribute name=\"Title\" type=\"xsd:string\"/>"));
    }

    @Test
    public void reportParametersShareOneSequence() throws Exception
    {
        String sWSDL = wsdl("<parameter name=\"Title\"/><parameter name=\"Year\"/>");
        // The slice runs from the last reportparameters name, the generated one, to the first
        // closing xsd:all.
        String sGenerated = sWSDL.substring(sWSDL.lastIndexOf("name=\"reportparameters\""), sWSDL.indexOf("</xsd:all>"));

        // Splitting on the sequence tag and subtracting one counts its occurrences. The slice is
        // the failure message, so a failure shows the generated XML.
        assertEquals(sGenerated, 1, sGenerated.split("<xsd:sequence>").length - 1);
        assertTrue(sGenerated.contains("name=\"Year\""));
    }

    /**
     * Counts the reportparameters elements of the request; the template always holds one.
     */
    private static int reportParameterElements(String sParameters) throws Exception
    {
        return wsdl(sParameters).split("name=\"reportparameters\"").length - 1;
    }

    private static String wsdl(String sParameters) throws Exception
    {
        Document dDoc = new Document();
        int iJRXML = dDoc.parseString("<jasperReport>" + sParameters + "</jasperReport>");
        int iWSDL = new WSDLGenerator("Sales", "urn:sales", 0, Find.match(iJRXML, "fChild<parameter>")).getWDSL(dDoc);
        return Node.writeToString(iWSDL, false);
    }
}
