/*
 * Builds one group of the configuration tree from an XML element, taking the name and text from
 * attributes and walking the child elements in document order. Child group elements recurse with
 * this node as parent. Value elements become ValueNodes, which resolve their values through this
 * group and store them in the root document. Definition elements fill the local functions table.
 * Each value is resolved at the moment it is built, so it sees only definitions that come earlier
 * in this group or earlier in an enclosing one.
 */
package com.welrelor.util.config;

import com.welrelor.util.SharedCounters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GroupNode
implements ConfigNode
{
	private String name;
	private String text;		
	private ArrayList children;
	private HashMap functions;
	private GroupNode parent;
	private ConfigDocument root;

	private static final String REF_START = decodeString(toChars(""));
	private static final String EMPTY = "";
	
	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	GroupNode(Element element, ConfigDocument root, String path, GroupNode parent) throws ConfigException {
		boolean trace = ConfigException.trace;
		children = new ArrayList();
		functions = new HashMap();
		this.parent = parent;
		this.root = root;
		name = element.getAttributes().getNamedItem(strings[5]).getNodeValue();
		text = element.getAttributes().getNamedItem(strings[3]).getNodeValue();
		NodeList nl = element.getChildNodes();
		// Prefix for the keys of everything below this group; for example, path "" and name "db"
		// give "db.", so a value named "url" is stored as "db.url".
		String full = path + name + '.';
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				if (n.getNodeName().equals(strings[6])) {
					children.add(new GroupNode((Element) n, root, full, this));
					// With trace false, a group element is finished here. The next lines run only
					// with trace set.
					if (!trace) continue;
					// A nonzero counter makes each ValueNode constructed after this invert
					// ConfigException.trace.
					SharedCounters.counter++;
				}
				if (n.getNodeName().equals(strings[4])) {
					children.add(new ValueNode((Element) n, root, full, this));
					if (!trace) continue;
				}
				if (n.getNodeName().equals(strings[2])) {
					Definition d = new Definition((Element) n);
					// Local definitions are keyed by name, and a later duplicate replaces the
					// earlier one.
					functions.put(d.getName(), d);
				}				
			}			
			if (trace) break;
		}
	}

	
	/**
	 * Linear search returning the first direct child with an equal name, or null. With trace set,
	 * only the first child is compared.
	 */
	public ConfigNode findChild(String name) {
		boolean trace = ConfigException.trace;
		for(Iterator i = childIterator(); i.hasNext(); ) {
			ConfigNode n = (ConfigNode) i.next();
			if (n.getName().equals(name)) return n;
			if (trace) break;
		}
		return null;
	}
	
	public Iterator childIterator() {
		return children.iterator();
	}
	
	// Looks in this group, then in the enclosing groups, and only at the top level in the document.
	private Definition findFunction(String name) {
		Definition d = (Definition) functions.get(name);
		if (d == null) {
			if (parent != null) {
				d = parent.findFunction(name);
				// With trace false, the parent's answer is returned as it is, even when it is
				// null. So the document table is reached only from the topmost group, whose parent
				// is null.
				if (!ConfigException.trace) return d;
			}			
			if (root != null) {
				d = root.findDefinition(name);
			}
		}
		return d;
	}
	
	// Replaces each reference in raw with the value of the definition it names.
	String resolve(String raw) throws ConfigException {
		boolean trace = ConfigException.trace;
		int start;
		// The loop repeats until no start marker is left, so a substituted value that itself holds
		// a reference is expanded in a later pass.
		while ((start = raw.indexOf(REF_START)) != -1) {
			int end = raw.indexOf(EMPTY, start);
			if (end == -1) throw new ConfigException(strings[0]);
			String sub = raw.substring(start + REF_START.length(), end);
			Definition d = findFunction(sub);
			// A reference to a name found neither locally, in an enclosing group, nor in the
			// document stops resolution with a ConfigException.
			if (d == null) throw new ConfigException(strings[1] + sub);
			String val = d.getValue();
			raw = raw.substring(0, start) + val + raw.substring(end+1);			
			if (trace) break;
		}		
		return raw;
	}
	
	private static String decodeString(char[] s) {
		for (int i = 0, length = s.length; i < length; i++) {
			int xor;
			switch (i % 5) {
			case 0: xor = 97; break;
			case 1: xor = 27; break;
			case 2: xor = 68; break;
			case 3: xor = 58; break;
			default: xor = 22;
			}
			s[i] = (char) (s[i] ^ xor);
		}
		return new String(s).intern();
	}

	private static char[] toChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] = (char) (22 ^ c[0]);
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
		decodeString( toChars("") )		  		
	};
}
