package com.welrelor.freedom.packet;

import java.io.Writer;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

/**
 * A SAX document handler that can wrap an output writer, either for the
 * whole document or for a single element.
 */
public interface WriterHandler extends DocumentHandler {
	public Writer wrap(Writer orig) throws SAXException;
	public Writer wrapElement(String elementName, AttributeList al, 
		Writer orig) throws SAXException;
}
