/*
 * Parses an XML configuration from a Reader into a list of top-level GroupNode trees and a
 * name-keyed table of document-level Definitions. External general and parameter entities are
 * turned off before parsing. Each child element of the document's first node is matched by tag
 * name: one tag builds a GroupNode with an empty path and no parent, and the other builds a
 * Definition. Building a group resolves its values and puts them into this object as a
 * PropertySource. Resolution happens during construction, so a group sees only definitions that
 * came before it.
 */
package com.welrelor.util.config;

import com.welrelor.util.PropertySource;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConfigDocument extends PropertySource
{
	private ArrayList roots = new ArrayList();
	private HashMap definitions = new HashMap();
	
	public ConfigDocument(Reader reader) throws IOException, SAXException, ConfigException {
		parse(reader);
	}
	
	public void parse(Reader reader) throws IOException, SAXException, ConfigException {
		boolean trace = ConfigException.trace;
		DOMParser parser = new DOMParser();
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.parse(new InputSource(reader));
		// Only the children of the first node are read; that node is the document element unless a
		// comment, doctype or processing instruction comes before it.
		NodeList nl = parser.getDocument().getChildNodes().item(0).getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				if (n.getNodeName().equals(strings[1])) {
					GroupNode g = new GroupNode((Element) n, this, "", null);
					roots.add(g);
					// When trace is false, a group element is finished here. When it is true,
					// control falls through to the definition check and then to the break.
					if (!trace) continue;
				}
				if (n.getNodeName().equals(strings[0])) {
					Definition d = new Definition((Element) n);
					// A later definition with the same name replaces the earlier one.
					definitions.put(d.getName(), d);
				}
			}
			// With trace set, the loop handles only the first child node.
			if (trace) break;
		}
	}

	/**
	 * Returns null for an unknown name; GroupNode uses this as the last step of its lookup.
	 */
	Definition findDefinition(String name) {
		return (Definition) definitions.get(name);
	}

	private static String decodeString(char[] s) {
		for (int i = 0, length = s.length; i < length; i++) {
			int xor;
			switch (i % 5) {
			case 0: xor = 90; break;
			case 1: xor = 62; break;
			case 2: xor = 11; break;
			case 3: xor = 21; break;
			default: xor = 65;
			}
			s[i] = (char) (s[i] ^ xor);
		}
		return new String(s).intern();
	}

	private static char[] toChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] = (char) (65 ^ c[0]);
		}

		return c;
	}

	
	private static String[] strings = {
		decodeString( toChars("") ),
		decodeString( toChars("") )
	};	
}
