package com.welrelor.freedom.xml;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.SAXException;

/**
 * The XmlStream parser reading from a Reader: parse blocks for input and returns at the end of the
 * stream, after endDocument.
 */
public class XmlReaderStream extends XmlStream {

  public void parse(Reader reader) throws SAXException, IOException {
    begin();
    ReaderSaxWriter source = new ReaderSaxWriter(this, reader);
    int c;
    while ((c = source.read()) != -1) {
      step((char) c);
    }
    end();
  }

  public XmlReaderStream() {
    super();
  }
}
