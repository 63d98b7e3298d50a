/*
 * Holds one named definition read from an XML element, taking its name and value from two
 * attributes. The constructor throws ConfigException for an element with any other tag name.
 * GroupNode.resolve puts the value in place of references to the name.
 */
package com.welrelor.util.config;

import org.w3c.dom.Element;

public class Definition
implements ConfigNode
{
	private String name;
	private String value;		
	private String text;
	
	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public String getValue() {
		return value;
	}
	
	Definition(Element element) throws ConfigException {
		if (!element.getNodeName().equals(strings[2])) throw new ConfigException(strings[1] + element.getNodeName());
		// getNamedItem returns null for an absent attribute, so a missing name or value attribute
		// ends in a NullPointerException rather than a ConfigException.
		name  = element.getAttributes().getNamedItem(strings[0]).getNodeValue();
		value = element.getAttributes().getNamedItem(strings[3]).getNodeValue();
	}

	private static String decodeString(char[] s) {
		for (int i = 0, length = s.length; i < length; i++) {
			int xor;
			switch (i % 5) {
			case 0: xor = 91; break;
			case 1: xor = 36; break;
			case 2: xor = 22; break;
			case 3: xor = 18; break;
			default: xor = 99;
			}
			s[i] = (char) (s[i] ^ xor);
		}
		return new String(s).intern();
	}

	private static char[] toChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] = (char) (99 ^ c[0]);
		}

		return c;
	}
	
	private static String[] strings = { 
		decodeString( toChars("") ), 
		decodeString( toChars("") ), 
		decodeString( toChars("") ),
		decodeString( toChars("") )
	};
}
