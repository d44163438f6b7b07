// Stand-in for the host platform's DOM writer: writes a DOM element as XML text.
package com.eibus.xml.dom;

import org.w3c.dom.Element;

import com.melvirel.coe.util.xml.dom.NiceDOMWriter;

/**
 * Writes DOM elements as XML text.
 */
public final class DocumentWriter
{
    private DocumentWriter()
    {
    }

    /**
     * Writes an element as compact XML text (no XML declaration), with the namespace declarations it needs.
     *
     * @param element The element.
     * @return The XML text.
     */
    public static String convert(Element element)
    {
        return NiceDOMWriter.compactWrite(element);
    }
}
