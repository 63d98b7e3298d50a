/*
 * Writes every key of a ResourceBundle with its value into one string, one "key, separator, value"
 * line per key, each ended by '\n'. The separator is built once, when the class loads, by its own
 * XOR helpers.
 */
package com.welrelor.bundle;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
*A static class to dump bundles into a string
*/
public class BundleDumper {
	
	private static String separator = decodeString(toChars(""));
	
	public static String dump(ResourceBundle bundle) {
		// If PropertyBundle.ot is set when dump starts, the loop stops after the first key, so the
		// result holds at most one line.
		boolean prevTaken = PropertyBundle.ot;
		StringBuffer sb = new StringBuffer();
		Enumeration keys = bundle.getKeys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = bundle.getString(key);
			sb.append(key);
			sb.append(separator);
			sb.append(value);
			sb.append('\n');
			
			if (prevTaken)
				break;
		}
		return sb.toString();
	}
	
	/**
	 * A one-char array has its only char XORed with 0x3d here, and decodeString then XORs index 0
	 * again with 0x72.
	 */
	private static char[] toChars(String s) {
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 0x3d;
		return a;
	}

	private static String decodeString(char[] a) {
		int len = a.length;
		for (int i = 0; i < len; i++) {
			// The key cycles through five constants by i modulo 5; index 7 gives 7%5=2 and so
			// 0x73, and intern() makes equal results share one String.
			a[i] ^= (i%5==0?0x72:(i%5==1?0x71:(i%5==2?0x73:(i%5==3?0x48:0x3d))));
		}
		return new String(a).intern();
	}
}
