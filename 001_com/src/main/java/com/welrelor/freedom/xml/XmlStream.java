package com.welrelor.freedom.xml;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A small streaming XML parser for XMPP streams. Input comes in pieces (parse(CharBuffer) is called
 * for each block read from a non-blocking channel), so the scanner keeps its state between calls and
 * reports each element start, end and text run to the handler as soon as it is complete. It knows
 * tags, attributes, the five XML entities and character references, comments, CDATA sections and
 * processing instructions; it reads no DTD and does no namespace processing (names keep their
 * prefixes, as in "stream:stream").
 */
public class XmlStream implements StreamParser {
  private static final int TEXT = 0, TAG_START = 1, TAG_NAME = 2, END_TAG_NAME = 3, IN_TAG = 4,
      ATTR_NAME = 5, ATTR_EQ = 6, ATTR_VALUE_START = 7, ATTR_VALUE = 8, EMPTY_TAG_END = 9,
      PI = 10, DECLARATION = 11;

  private int bufferSize;
  private int growSize;
  private DocumentHandler handler;
  private Stack writerStack = new Stack();
  private Vector attributeNames = new Vector();
  private Vector attributeValues = new Vector();
  private ElementAttributes attributes = new ElementAttributes(this);

  private int state = TEXT;
  private StringBuffer text = new StringBuffer();
  private StringBuffer name = new StringBuffer();
  private StringBuffer value = new StringBuffer();
  private StringBuffer entity; // non-null while inside an entity reference
  private char quote;
  private boolean started;

  static int getBufferSize(XmlStream s) {
    return s.bufferSize;
  }

  static int getGrowSize(XmlStream s) {
    return s.growSize;
  }

  static DocumentHandler getHandler(XmlStream s) {
    return s.handler;
  }

  static Stack getWriterStack(XmlStream s) {
    return s.writerStack;
  }

  static Vector getAttributeNames(XmlStream s) {
    return s.attributeNames;
  }

  static Vector getAttributeValues(XmlStream s) {
    return s.attributeValues;
  }

  public void setHandler(WriterDocumentHandler h) {
    handler = h;
  }

  public void setDocumentHandler(DocumentHandler h) {
    handler = h;
  }

  public void setLocale(Locale locale) throws SAXException {
  }

  public void setEntityResolver(EntityResolver resolver) {
  }

  public void setDTDHandler(DTDHandler h) {
  }

  public void setErrorHandler(ErrorHandler h) {
  }

  /**
   * Parses the next piece of the stream; what is left incomplete waits for the next piece.
   */
  public void parse(CharBuffer input) throws SAXException, IOException {
    begin();
    SaxWriter source = new SaxWriter(this, input);
    int c;
    while ((c = source.read()) != -1) {
      step((char) c);
    }
    flushText();
  }

  /**
   * Parses a whole document from a reader, to its end.
   */
  public void parse(InputSource input) throws SAXException, IOException {
    Reader reader = input.getCharacterStream();
    if (reader == null) {
      reader = new java.io.InputStreamReader(input.getByteStream(),
          input.getEncoding() == null ? "UTF-8" : input.getEncoding());
    }
    XmlReaderStream stream = new XmlReaderStream();
    stream.setDocumentHandler(handler);
    stream.parse(reader);
  }

  public void parse(String systemId) throws SAXException, IOException {
    parse(new InputSource(systemId));
  }

  void begin() throws SAXException {
    if (!started) {
      started = true;
      handler.startDocument();
    }
  }

  void end() throws SAXException {
    flushText();
    if (state != TEXT) {
      throw new SAXException("XML stream ended inside markup");
    }
    handler.endDocument();
  }

  private void flushText() throws SAXException {
    if (text.length() != 0 && entity == null && state == TEXT) {
      char[] chars = text.toString().toCharArray();
      text.setLength(0);
      handler.characters(chars, 0, chars.length);
    }
  }

  private static boolean isSpace(char c) {
    return c == ' ' || c == '\t' || c == '\r' || c == '\n';
  }

  /**
   * The character an entity name stands for: "lt", "#60" and "#x3c" all give '<'.
   */
  private static String resolve(String ref) {
    if (ref.equals("lt")) return "<";
    if (ref.equals("gt")) return ">";
    if (ref.equals("amp")) return "&";
    if (ref.equals("quot")) return "\"";
    if (ref.equals("apos")) return "'";
    try {
      if (ref.startsWith("#x") || ref.startsWith("#X")) {
        return new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
      }
      if (ref.startsWith("#")) {
        return new String(Character.toChars(Integer.parseInt(ref.substring(1))));
      }
    } catch (IllegalArgumentException e) {
    }
    // an unknown entity stays as it was written
    return "&" + ref + ";";
  }

  /**
   * Collects an entity reference into entity; true while the character belonged to it.
   */
  private boolean inEntity(char c, StringBuffer into) {
    if (entity == null) {
      if (c != '&') {
        return false;
      }
      entity = new StringBuffer();
      return true;
    }
    if (c == ';') {
      into.append(resolve(entity.toString()));
      entity = null;
    } else {
      entity.append(c);
    }
    return true;
  }

  private void startTag() throws SAXException {
    String tag = name.toString();
    name.setLength(0);
    handler.startElement(tag, attributes);
  }

  void step(char c) throws SAXException {
    switch (state) {
      case TEXT:
        if (entity == null && c == '<') {
          flushText();
          state = TAG_START;
        } else if (!inEntity(c, text)) {
          text.append(c);
        }
        break;
      case TAG_START:
        attributeNames.clear();
        attributeValues.clear();
        name.setLength(0);
        if (c == '/') {
          state = END_TAG_NAME;
        } else if (c == '?') {
          state = PI;
        } else if (c == '!') {
          state = DECLARATION;
        } else {
          name.append(c);
          state = TAG_NAME;
        }
        break;
      case TAG_NAME:
        if (isSpace(c)) {
          state = IN_TAG;
        } else if (c == '>') {
          startTag();
          state = TEXT;
        } else if (c == '/') {
          state = EMPTY_TAG_END;
        } else {
          name.append(c);
        }
        break;
      case END_TAG_NAME:
        if (c == '>') {
          handler.endElement(name.toString().trim());
          name.setLength(0);
          state = TEXT;
        } else {
          name.append(c);
        }
        break;
      case IN_TAG:
        if (c == '>') {
          startTag();
          state = TEXT;
        } else if (c == '/') {
          state = EMPTY_TAG_END;
        } else if (!isSpace(c)) {
          value.setLength(0);
          value.append(c);
          state = ATTR_NAME;
        }
        break;
      case ATTR_NAME:
        if (c == '=') {
          attributeNames.addElement(value.toString());
          state = ATTR_VALUE_START;
        } else if (isSpace(c)) {
          state = ATTR_EQ;
        } else {
          value.append(c);
        }
        break;
      case ATTR_EQ:
        if (c == '=') {
          attributeNames.addElement(value.toString());
          state = ATTR_VALUE_START;
        } else if (!isSpace(c)) {
          throw new SAXException("'=' expected after attribute " + value);
        }
        break;
      case ATTR_VALUE_START:
        if (c == '\'' || c == '"') {
          quote = c;
          value.setLength(0);
          state = ATTR_VALUE;
        } else if (!isSpace(c)) {
          throw new SAXException("quoted value expected for attribute " + attributeNames.lastElement());
        }
        break;
      case ATTR_VALUE:
        if (entity == null && c == quote) {
          attributeValues.addElement(value.toString());
          state = IN_TAG;
        } else if (!inEntity(c, value)) {
          value.append(c);
        }
        break;
      case EMPTY_TAG_END:
        if (c != '>') {
          throw new SAXException("'>' expected after '/' in tag " + name);
        }
        String tag = name.toString();
        startTag();
        handler.endElement(tag);
        state = TEXT;
        break;
      case PI:
        if (c == '>' && name.length() > 0 && name.charAt(name.length() - 1) == '?') {
          String pi = name.substring(0, name.length() - 1).trim();
          name.setLength(0);
          int space = pi.indexOf(' ');
          // the XML declaration is no processing instruction
          if (!pi.startsWith("xml ") && !pi.equals("xml")) {
            handler.processingInstruction(space == -1 ? pi : pi.substring(0, space),
                space == -1 ? "" : pi.substring(space + 1).trim());
          }
          state = TEXT;
        } else {
          name.append(c);
        }
        break;
      case DECLARATION:
        name.append(c);
        String decl = name.toString();
        if (decl.startsWith("--")) {
          if (decl.length() >= 5 && decl.endsWith("-->")) {
            name.setLength(0);
            state = TEXT;
          }
        } else if (decl.startsWith("[CDATA[")) {
          if (decl.length() >= 10 && decl.endsWith("]]>")) {
            char[] chars = decl.substring(7, decl.length() - 3).toCharArray();
            name.setLength(0);
            state = TEXT;
            handler.characters(chars, 0, chars.length);
          }
        } else if (c == '>' && !"--".startsWith(decl.substring(0, decl.length() - 1))
            && !"[CDATA[".startsWith(decl.substring(0, decl.length() - 1))) {
          // a DOCTYPE or other declaration is skipped
          name.setLength(0);
          state = TEXT;
        }
        break;
      default:
        throw new SAXException("bad parser state " + state);
    }
  }

  public XmlStream() {
    this(1024, 256);
  }

  public XmlStream(int bufferSize, int growSize) {
    this.bufferSize = bufferSize;
    this.growSize = growSize;
  }
}
