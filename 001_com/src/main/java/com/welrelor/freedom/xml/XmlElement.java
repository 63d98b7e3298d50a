/*
 * Builds an in-memory XML element tree for stanzas. Each element holds a name, a namespace,
 * attributes in a Hashtable, a parent link, and an ordered list of children mixing escaped text
 * and child elements. toXml serializes the tree recursively and can put a connection JID into the
 * top element's "to" attribute. The owning connection is found by walking up the parents.
 */
package com.welrelor.freedom.xml;

import com.welrelor.freedom.net.ClientConnection;
import com.welrelor.util.TextBuilder;
import com.welrelor.util.TextUtil;
import com.welrelor.util.WrappedRuntimeException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.AttributeList;

public class XmlElement {
  /**
   * Holds String entries (already escaped) and XmlElement entries in document order.
   */
  LinkedList children = new LinkedList();
  Hashtable attributes;
  ClientConnection connection;
  /**
   * Reused by every toXml call and cleared first, so each call returns a fresh String.
   */
  TextBuilder buffer;

  /**
   * Removes every child, element children included, before adding the escaped text; null text
   * leaves the element empty.
   */
  public void setText(String s) {
    getChildren ().clear();
    addText(s);
  }

  /**
   * A non-null jid replaces the top element's "to" value or adds one; child elements always get
   * null.
   */
  public String toXml(String jid) {
    if (buffer == null) {
      buffer = new TextBuilder();
    } else {
      buffer.clear();
    }
    writeElement(buffer, jid);
    // Add a little XML-compliant newline.
    buffer.append("\r\n");
    return buffer.toString();
  }

  public String toString() {
    return toXml(null);
  }

  // Write our stuff out to the TextBuilder.

  private void writeElement (TextBuilder s, String jid) {
    try {
      s.append("<");
      s.append(name);
      // Attributes come out in Hashtable key order, which is not the order they were set in.
      Enumeration e = attributes.keys ();
      boolean hadTo = false;
      // We can write attributes in any order. So craft them now.
      while (e.hasMoreElements ()) {
        String name = (String)e.nextElement ();
        // Matches case-insensitively: if both "to" and "TO" are present, only the first one
        // enumerated is written.
        boolean hasTo = name.equalsIgnoreCase("to");
        if (hasTo && hadTo) {
          continue;
        }
        s.append(" ");
        s.append(name);
        s.append("='");
        // While a jid is given, the written "to" value is the escaped jid and the stored value is
        // ignored.
        if (hasTo && jid != null) {
          s.append(TextUtil.escape(jid));
        } else {
          String val = (String)attributes.get(name);
          s.append (TextUtil.escape(val));
        }
        hadTo = hadTo || hasTo;
        s.append("'");
      }
      // Example: name "message", attributes {type=chat}, jid "a@b", no children gives "<message
      // type='chat' to='a@b'/>\n" plus toXml's "\r\n".
      if (!hadTo && jid != null) {
        // Add to as an attribute if we have it.
        s.append(" to='");
        s.append(TextUtil.escape (jid));
        s.append('\'');
      }
      // Written after all attributes. The constructor keeps xmlns out of the attribute table, so
      // it is not written twice.
      if (getNamespace() != null) {
        s.append(" xmlns='");
        s.append(TextUtil.escape(getNamespace()));
        s.append('\'');
      }
      if (children.size () != 0) {
        s.append(">");
        Iterator i = children.iterator();
        while (i.hasNext()) {
          Object o = i.next();
          if (o instanceof String) {
            // Text children were already escaped when they were added.
            s.append((String)o);
          } else {
            ((XmlElement)o).writeElement (s, null);
          }
        }
        // Close it.
        s.append("</");
        s.append(name);
        s.append(">");
      } else {
        // Empty elements self-close with a newline, nested ones too.
        s.append("/>\n");
      }
    } catch (Exception x) {
      throw new WrappedRuntimeException(x);
    }
  }

  public void send() {
    // getConnection returns null when neither this element nor any ancestor has a connection, so
    // send then throws NullPointerException.
    getConnection().sendStanza(this);
  }

  public void setId(String id) {
    setAttribute("id", id);
  }

  public String getId() {
    return (String)attributes.get("id");
  }

  public void setType(String type) {
    setAttribute("type", type);
  }

  public String getType() {
    return (String)attributes.get("type");
  }

  public void setFrom(String from) {
    setAttribute("from", from);
  }

  // Returns the JID of the connection this element belongs to.

  public String getConnectionJid() {
    // Needs a reachable connection that already has a JID.
    return getConnection().getJid().toString();
  }

  public void setTo(String to) {
    setAttribute("to", to);
  }

  public String getTo() {
    return (String)attributes.get("to");
  }

  public void clearAttributes() {
    attributes.clear();
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  /**
   * A null value removes the key, since Hashtable cannot store nulls.
   */
  public void setAttribute(String name, String val) {
    if (val == null) {
      removeAttribute(name);
    } else {
      attributes.put(name, val);
    }
  }

  public String getAttribute(String attr) {
    return (String)attributes.get(attr);
  }

  private String namespace;
  private String name;

  public String getName () { return name; }

  public void setName (String set) { name = set; }

  public String getNamespace() { return namespace; }

  public void setNamespace(String set) { namespace = set; }

  /**
   * A connection set on this element wins over any ancestor's.
   */
  public ClientConnection getConnection() {
    if (connection != null) {
      return connection;
    }
    if (parent != null) {
      return parent.getConnection();
    }
    return null;
  }

  public void setConnection(ClientConnection newConnection) {
    connection = newConnection;
  }

  /**
   * Only direct text children count, joined and then trimmed. Text stays escaped as stored, so
   * "a&b" comes back as "a&amp;b".
   */
  public String getText() {
    StringBuffer buf = new StringBuffer();
    Iterator i = children.iterator();
    while (i.hasNext()) {
      Object opaqueChild = i.next();
      if (opaqueChild instanceof String) {
        buf.append((String)opaqueChild);
      }
    }
    return buf.toString().trim();
  }

  public String getChildText(String name) {
    XmlElement child = getChild(name);
    if (child == null) {
      return null;
    }
    return child.getText();
  }

  public XmlElement getChild(String name) {
    Iterator i = children.iterator();
    while (i.hasNext()) {
      Object opaqueChild = i.next();
      if (opaqueChild instanceof XmlElement) {
        XmlElement child = (XmlElement)opaqueChild;
        // A null name matches the first element child; otherwise the name must match exactly, case
        // included.
        if (name == null || child.getName().equals(name)) {
          return child;
        }
      }
    }
    return null;
  }

  public XmlElement getFirstChild() {
    return getChild(null);
  }

  public LinkedList getChildren() {
    return children;
  }

  private void addText(String text) {
    if (text != null) {
      String encoded = TextUtil.escape(text);
      children.add(encoded);
    }
  }

  public void addChild(XmlElement child) {
    if (child != null) {
      child.setParent(this);
    }
  }

  private XmlElement parent;

  /**
   * Each call with a non-null parent appends this element to that parent's children.
   */
  public void setParent(XmlElement parent) {
    this.parent = parent;
    if (parent != null) {
      parent.children.add(this);
    }
  }

  public XmlElement getParent() {
    return parent;
  }

  /**
   * The element is appended to its parent before its attributes are read. Any attribute named
   * "xmlns", in any case, becomes the namespace. attrs must not be null.
   */
  public XmlElement(XmlElement parent, String name, AttributeList attrs) {
    super();
    attributes = new Hashtable();
    setName (name);
    setParent(parent);
    for (int i = 0; i < attrs.getLength(); ++i) {
      String n = attrs.getName(i);
      String v = attrs.getValue(i);
      if (n.equalsIgnoreCase("xmlns")) {
        setNamespace(v);
      } else {
        attributes.put(n, v);
      }
    }
  }

  public XmlElement(String name, String text) {
    super();
    attributes = new Hashtable();
    setName (name);
    setText(text);
  }

  /**
   * Starts with no attributes, no children and no parent.
   */
  public XmlElement(String name) {
    super();
    attributes = new Hashtable();
    setName (name);
  }
}
