/*
 * SAX DocumentHandler that can also supply writers, either for a whole output or for one element
 * with given tag and attributes.
 */
package com.welrelor.freedom.attributes;

import java.io.Writer;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

public interface FlagHolder extends DocumentHandler {
    Writer openWriter(Writer writer) throws SAXException;

    Writer openElementWriter(String tagName, AttributeList attrs, Writer readerWriter) throws SAXException;
}
