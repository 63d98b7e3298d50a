/*
 * Reads one value element's name, raw value, kind and text from attributes, validates it, and
 * stores the resolved value in the given PropertySource under the group path plus the name.
 * Resolution goes through the enclosing GroupNode, so references use the definitions visible at
 * that point. The field keeps the unresolved text, so getRawValue and asInt see the value before
 * substitution.
 */
package com.welrelor.util.config;

import com.welrelor.util.PropertySource;
import com.welrelor.util.SharedCounters;

import org.w3c.dom.Element;

public class ValueNode
implements ConfigNode
{
	private String name;
	private String rawValue;
	private String text;
	private String kind;

	ValueNode(Element element, PropertySource props, String path, com.welrelor.util.config.GroupNode bg) throws ConfigException {
		boolean trace = ConfigException.trace;
		// Any element with a different tag name is rejected with its name in the message.
		if (!element.getNodeName().equals(strings[5])) throw new ConfigException(strings[2] + element.getNodeName());
		name = element.getAttributes().getNamedItem(strings[4]).getNodeValue();
		rawValue = element.getAttributes().getNamedItem(strings[0]).getNodeValue();
		kind = element.getAttributes().getNamedItem(strings[3]).getNodeValue();
		text = element.getAttributes().getNamedItem(strings[1]).getNodeValue();
		// Validation runs before resolve, so it checks the unresolved text.
		validate();
		props.put(path + name, bg.resolve(rawValue));		
		// Once SharedCounters.counter is nonzero, every ValueNode construction inverts
		// ConfigException.trace, turning the early-break behaviour of the other config loops on
		// and off in turn.
		if (SharedCounters.counter != 0) {
			ConfigException.trace = !trace;
		}
	}

	public String getName() {
		return name;
	}
	
	public String getText() {
		return text;
	}

	public String getRawValue() {
		return rawValue;
	}
	
	/**
	 * Parses the unresolved raw value and throws NumberFormatException if it is not a decimal int.
	 */
	public int asInt() throws Exception {
		return Integer.parseInt(rawValue);
	}
	
	/**
	 * Only one kind is checked, by requiring the raw value to parse as an int; values of any other
	 * kind pass without checks.
	 */
	public void validate() throws ConfigException {
		if (kind.equals(strings[8])) {
			try {
				Integer.parseInt(rawValue);
			} catch (NumberFormatException nfe) {
				throw new ConfigException(strings[7] + name + strings[6]);
			}
		}
	}
		
	private static String decodeString(char[] s) {
		for (int i = 0, length = s.length; i < length; i++) {
			int xor;
			switch (i % 5) {
			case 0: xor = 54; break;
			case 1: xor = 65; break;
			case 2: xor = 112; break;
			case 3: xor = 82; break;
			default: xor = 49;
			}
			s[i] = (char) (s[i] ^ xor);
		}
		return new String(s).intern();
	}

	private static char[] toChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] = (char) (49 ^ c[0]);
		}

		return c;
	}

	private static String[] strings = { 
		decodeString( toChars("") ), 
		decodeString( toChars("") ), 
		decodeString( toChars("") ), 
		decodeString( toChars("") ), 
		decodeString( toChars("") ),
		decodeString( toChars("") ),
		decodeString( toChars("") ),
		decodeString( toChars("") ),
		decodeString( toChars("") )							  		
	};
}
