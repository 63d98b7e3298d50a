package com.welrelor.freedom.packet;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base of the tree builders: parses a whole character stream with the
 * platform's SAX parser and hands its events to the subclass.
 */
public class BaseTreeHandler extends HandlerBase {

	public void parse(Reader reader) throws IOException, SAXException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), this);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
