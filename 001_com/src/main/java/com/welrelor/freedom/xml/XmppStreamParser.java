package com.welrelor.freedom.xml;

import app.common.WaitQueue;

import com.welrelor.freedom.net.ClientConnection;
import com.welrelor.util.TextUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xml.sax.AttributeList;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Turns the XML of one client's stream into stanzas for the packet processor: the opening
 * stream:stream element, each complete top-level element (message, presence, iq, with its children
 * and text), and a "/stream:stream" element when the stream closes. Each goes on the queue with the
 * client connection set.
 */
public class XmppStreamParser implements WriterDocumentHandler {
  private ClientConnection connection;
  private WaitQueue queue;
  private XmlElement current; // the element being read, null between stanzas
  private int depth;

  public void parse(Reader reader) throws SAXException, IOException {
    XmlReaderStream stream = new XmlReaderStream();
    stream.setHandler(this);
    stream.parse(reader);
  }

  public void startElement(String name, AttributeList atts) throws SAXException {
    depth++;
    if (depth == 1) {
      // the stream header is handled at once, with its attributes (to, key)
      XmlElement open = new XmlElement(null, name, atts);
      open.setConnection(connection);
      queue.put(open);
      return;
    }
    current = new XmlElement(current, name, atts);
    if (depth == 2) {
      current.setConnection(connection);
    }
  }

  public void endElement(String name) throws SAXException {
    depth--;
    if (depth == 0) {
      XmlElement close = new XmlElement("/" + name);
      close.setConnection(connection);
      queue.put(close);
    } else if (current != null) {
      XmlElement done = current;
      current = current.getParent();
      if (depth == 1) {
        queue.put(done);
      }
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    // text between stanzas is only whitespace and is dropped
    if (current != null) {
      current.getChildren().add(TextUtil.escape(new String(ch, start, length)));
    }
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  public void processingInstruction(String target, String data) throws SAXException {
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void startDocument() throws SAXException {
  }

  public void endDocument() throws SAXException {
  }

  public Writer openElement(String name, AttributeList atts, Writer parentProxy) throws SAXException {
    startElement(name, atts);
    return parentProxy;
  }

  public Writer wrapWriter(Writer proxy) throws SAXException {
    return proxy;
  }

  public XmppStreamParser(ClientConnection connection, WaitQueue queue) {
    this.connection = connection;
    this.queue = queue;
  }
}
