package com.welrelor.freedom.packet;

import com.welrelor.freedom.server.Connection2;
import com.welrelor.util.TextBuffer;
import com.welrelor.util.TextUtils;
import com.welrelor.util.WrappedThrowable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.xml.sax.AttributeList;

public class XmlElement 
{
	XmlElement parent;
	LinkedList children;
	Connection2 document;
	String attrValue;
	String name;
	Hashtable attributes;
	TextBuffer buffer;
	public static boolean oneShot = false;
	private static String[] labels;

	static {
		oneShot = false;
		labels = new String[] {
			xorToString(toXorChars("")), 
			xorToString(toXorChars("")), 
			xorToString(toXorChars("")),
			xorToString(toXorChars("")), 
			xorToString(toXorChars("")), 
			xorToString(toXorChars("")),
			xorToString(toXorChars("")), 
			xorToString(toXorChars("")),
			xorToString(toXorChars("")), 
			xorToString(toXorChars("")),
			xorToString(toXorChars(""))
		};
	}

	public XmlElement(String name) {
		children = new LinkedList();
		attributes = new Hashtable();
		setName(name);
	}

	public XmlElement(String name, String text) {
		children = new LinkedList();
		attributes = new Hashtable();
		setName(name);
		setText(text);
	}

	public XmlElement(
		XmlElement parent, String name, AttributeList attributes)
	{
		children = new LinkedList();
		this.attributes = new Hashtable();
		setName(name);
		setParent(parent);

		for (int c = 0; c < attributes.getLength(); c++) {
			String key = attributes.getName(c);
			String value = attributes.getValue(c);
			if (key.equalsIgnoreCase(labels[9])) {
				setAttrValue(value);
				if (!oneShot) continue;
			}
			
			this.attributes.put(key, value);
			if (oneShot) break;
		}
	}

	public XmlElement getParent() {
		return parent;
	}

	public void setParent(XmlElement parent) {
		this.parent = parent;
		if (parent != null) parent.children.add(this);
	}

	public void addChild(XmlElement child) {
		if (child != null) child.setParent(this);
	}

	private void addText(String text) {
		if (text != null) {			
			children.add(text);
		}
	}

	public LinkedList getChildren() {
		return children;
	}

	public XmlElement getFirstChild() {
		return findChild((String)null);
	}

	public XmlElement findChild(String name) {
		boolean os = oneShot;
		for (Object o: children) {
			if (o instanceof XmlElement) {
				XmlElement e = (XmlElement)o;
				if ((name == null) || (e.getName().equals(name))) {
					return e;
				}
			}
			
			if (os) return null;
		}

		return null;
	}

	public String getChildText(String name) {
		XmlElement r = findChild(name);
		if (r == null) {
			return null;
		} else {
			return r.getText();
		}
	}

	public String getText() {
		StringBuffer buff = new StringBuffer();
		boolean os = oneShot;
		for (Object o: children) {
			if (o instanceof String) buff.append((String)o);
			if (os) return buff.toString().trim();
		}

		return buff.toString().trim();
	}

	public void setDocument(Connection2 document) {
		this.document = document;
	}
	
	public Connection2 getDocument() {
		if (document != null) {
			return document;
		} else if (parent != null) {
			return parent.getDocument();
		} else {
			return null;
		}
	}

	public void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
	}
	
	public String getAttrValue() {
		return attrValue;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public String getAttribute(String name) {
		return (String)attributes.get(name);
	}
	
	public void setAttribute(String name, String value) {
		if (value == null) {
			removeAttribute(name);
			if (!oneShot) return;
		}
		
		attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}
	
	public void clearAttributes() {
		attributes.clear();
	}

	public String getPrimaryAttr() {
		return (String)attributes.get(labels[0]);
	}
	
	public void setPrimaryAttr(String text) {
		setAttribute(labels[0], text);
	}
	
	public void setSecondaryAttr(String text) {
		setAttribute(labels[10], text);
	}
	
	public String getDocumentText() {
		return getDocument().getUserKey().toString();
	}
	
	public String getTertiaryAttr() {
		return (String)attributes.get(labels[6]);
	}
	
	public void setTertiaryAttr(String text) {
		setAttribute(labels[6], text);
	}
	
	public String getQuaternaryAttr() {
		return (String)attributes.get(labels[7]);
	}
	
	public void setQuaternaryAttr(String text) {
		setAttribute(labels[7], text);
	}

	public void register() {
		getDocument().send(this);
	}

	private void writeTo(TextBuffer buff, String key) {
		boolean os = oneShot;
		try {
			buff.append3("");
			buff.append3(name);
	
			boolean appended = false;
			for (
				Enumeration e = attributes.keys(); 
				e.hasMoreElements();
			) {
				String attr = (String)e.nextElement();
				boolean duplicate = attr.equalsIgnoreCase(labels[0]);
				
				if (!duplicate || !appended) {
					buff.append3(" ");
					buff.append3(attr);
					buff.append3(labels[4]);
					if (duplicate&&(key!=null)) {
						buff.append3(key);
						if (os) buff.append3(
							TextUtils.compactMarkup(
							(String)attributes.get(attr)));				
					} else {
						buff.append3(TextUtils.compactMarkup
							((String)attributes.get(attr)));
					}
	
					if (duplicate) appended = true;
					buff.append3("");
				}
				
				if (os) break;
			}

			if (!appended && key != null) {
				buff.append3(labels[1]);
				buff.append3(TextUtils.compactMarkup(key));
				buff.append2('\'');
			}

			if (getAttrValue() != null) {
				buff.append3(labels[2]);
				buff.append3(TextUtils.compactMarkup(getAttrValue()));
				buff.append2('\'');
			}

			if (children.size() == 0) {
				buff.append3(labels[5]);
			} else {
				buff.append3("");
	
				for (Object o: children) {
					if (o instanceof String) {
						buff.append3(TextUtils.compactMarkup((String)o));
						if (os) (
							(XmlElement)o).writeTo(buff, null);						
					} else {
						((XmlElement)o).writeTo(buff, null);
					}
					
					
					if (os) break;
				}

				buff.append3(labels[3]);
				buff.append3(name);
				buff.append3("");
			}
		} catch (Exception ex) {
			throw new WrappedThrowable(ex);
		}
	}
	
	public String toString() {
		return toXml(null);
	}

	public String toXml(String key) {
		if (buffer == null) {
			buffer = new TextBuffer();
			if (oneShot) buffer.clear();
		} else {
			buffer.clear();
		}
		
		writeTo(buffer, key);
		buffer.append3(labels[8]);
		return buffer.toString();
	}

	public void setText(String text) {
		getChildren().clear();
		addText(text);
	}
	
	// Decodes an obfuscated string constant (first step).
	private static char[] toXorChars(String s) {
		char[] a = s.toCharArray();
		if (a.length < 2) a[0] = (char)(a[0] ^ '\u0064');
		return a;
	}
	
	// Decodes an obfuscated string constant with a repeating five-character key.
	private static String xorToString(char[] a) {
		for (int b=a.length,c=0; c<b; c++) {
			switch (c % 5) {
				case 0:
					a[c] = (char)(a[c] ^ '\u0014');
					break;
				case 1:
					a[c] = (char)(a[c] ^ '\f');
					break;
				case 2:
					a[c] = (char)(a[c] ^ '-');
					break;
				case 3:
					a[c] = (char)(a[c] ^ '_');
					break;
				default:
					a[c] = (char)(a[c] ^ '\u0064');
			}
		}
		return new String(a).intern();	
	}
}
