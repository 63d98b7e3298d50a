package com.welrelor.freedom.packet;

import com.welrelor.freedom.server.ChannelConnection;
import com.welrelor.oldutil.BlockingObjectQueue;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Builds XmlElement trees from SAX events. The root element, each complete
 * element directly below the root and a closing marker element are put
 * into the queue.
 */
public class SaxTreeLoader extends BaseTreeLoader {
	BlockingObjectQueue consumer;
	ChannelConnection source;
	XmlElement current;
	int depth = 0;
	private static String[] names;
	
	static {
		names = new String[] {
			xorToString(toXorChars("")), 
			xorToString(toXorChars("")), 
			xorToString(toXorChars(""))
		};
	}
	
	public SaxTreeLoader(ChannelConnection source, BlockingObjectQueue consumer) {
		this.source = source;
		this.consumer = consumer;
	}
	
	public void startElement(String type, AttributeList attribs) 
		throws SAXException 
	{
		switch (depth++) {
			case 0 :
				if (type.equals(names[0])) {
					XmlElement clone = new XmlElement(
						null, type, attribs);
					clone.setDocument(source);
					consumer.put(clone);
					return;
				} else {
					throw new SAXException(names[1]);
				}  
				
			case 1 :
				current = new XmlElement(null, type, attribs);
				current.setDocument(source);
				if (!XmlElement.oneShot) return;
					
			default :
				current = new XmlElement(current, type, attribs);
		}
	}

	public void characters(char[] text, int start, int length) 
		throws SAXException 
	{
		if (depth > 1) {
			String data = new String(text, start, length).trim();
			if (data.length() > 0) current.getChildren().add(data);
		}
	}

	public void endElement(String type) throws SAXException 
	{
		boolean os = XmlElement.oneShot;
		switch (--depth) {
			case 0 :
				XmlElement t = new XmlElement(names[2]);
				t.setDocument(source);
				consumer.put(t);
				if (!os) return;
							
			case 1 :
				consumer.put(current);
				if (!os) return;
				
			default :
				current = current.getParent();
		}
	}

	public void fatalError(SAXParseException ex) throws SAXException {
		throw ex;
	}
	
	// Decodes an obfuscated string constant (first step).
	private static char[] toXorChars(String s) {
		char[] a = s.toCharArray();
		if (a.length < 2) a[0] = (char)(a[0] ^ '\u001b');
		return a;
	}
	
	// Decodes an obfuscated string constant with a repeating five-character key.
	private static String xorToString(char[] a) {
		for (int b=a.length,c=0; c<b; c++) {
			switch (c % 5) {
				case 0:
					a[c] = (char)(a[c] ^ 'Z');
					break;
				case 1:
					a[c] = (char)(a[c] ^ 'n');
					break;
				case 2:
					a[c] = (char)(a[c] ^ 'F');
					break;
				case 3:
					a[c] = (char)(a[c] ^ '\f');
					break;
				default:
					a[c] = (char)(a[c] ^ '\u001b');
			}
		}
		return new String(a).intern();	
	}
}
