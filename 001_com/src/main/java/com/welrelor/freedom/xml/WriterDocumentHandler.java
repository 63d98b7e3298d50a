package com.welrelor.freedom.xml;

import java.io.Writer;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

/**
 * A DocumentHandler that also handles element starts with writers.
 */
public
interface WriterDocumentHandler extends DocumentHandler {

/**
 * Handle notification of a starting element with a writer.
 *
 * @param name The name of the element.
 * @param atts The specified or defaulted attributes.
 * @param parentProxy The parent proxy writer.
 * @exception SAXException Any SAX exception, possibly wrapping another
 *            exception.
 */
    Writer openElement(
            String name, AttributeList atts, Writer parentProxy
        ) throws SAXException;

/**
 * Returns a writer for the given proxy writer.
 *
 * @param proxy the parent proxy writer
 */
    Writer wrapWriter (Writer proxy) throws SAXException;
}
