/*
 * Makes resource-based config entries readable from inside a web application by opening them as
 * streams from the ServletContext given at construction. loadBundle parses that stream into a new
 * PropertiesBundle and closes the input. File-based entries still go through the inherited
 * buildBundle.
 */
package com.welrelor.bundle;

import com.welrelor.oldutil.TNode;

import java.io.InputStream;

import javax.servlet.ServletContext;

/**
*Loads resources via a servlet context.
*/
public class ContextBundleManager extends BundleManager {

	/**
	 * Source of resource streams; it must be non-null before load reaches a resource entry.
	 */
	private ServletContext context;

	public ContextBundleManager(ServletContext context) throws Exception {
		this.context = context;
	}
	
	// override to load resources through the servlet context
	@Override
	protected PropertiesBundle loadBundle(String localeSpec, String baseName, String resource) throws Exception {
		// The flag's value is saved before parsing; if TNode.enabled is set afterwards, ot is set
		// to the negation of that saved value.
		boolean prevTaken = PropertyBundle.ot;
		PropertiesBundle bundle = new PropertiesBundle(localeSpec, baseName);
		String url = resource;
		InputStream input = context.getResourceAsStream(url);
		// getResourceAsStream returns null when the context has no such resource; that case ends
		// with an exception naming the URL.
		if (input == null) {
			String realPath = context.getRealPath(url);
			if (realPath == null)
				realPath = strings[0]+url;
			throw new Exception(strings[1]+url);
		}
		bundle.load(input);
		input.close();
		
		if (TNode.enabled) {
			PropertyBundle.ot = !prevTaken;
		}
		
		return bundle;
	}
	
	// strings
	private static String[] strings = {
		decodeString(toChars("")),
		decodeString(toChars("")),
	};


	private static char[] toChars(String s) {
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 0x29;
		return a;
	}

	private static String decodeString(char[] a) {
		int len = a.length;
		for (int i = 0; i < len; i++) {
			// Each char is XORed with one of five constants picked by its index modulo 5.
			a[i] ^= (i%5==0?0x7e:(i%5==1?0x56:(i%5==2?0x73:(i%5==3?0x26:0x29))));
		}
		return new String(a).intern();
	}
}
