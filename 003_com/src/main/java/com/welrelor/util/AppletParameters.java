/*
 * Loads applet parameters into the Parameters base class. A name ending in '.' is a prefix whose
 * applet value lists comma-separated indexes, and each index is loaded as prefix plus index.
 */
package com.welrelor.util;

import java.applet.Applet;

public class AppletParameters
extends Parameters {
	public AppletParameters(Applet applet, String param)
	throws Exception {
		super(applet, param);
	}

	public AppletParameters(Applet applet, String params[])
	throws Exception {
		super(applet, params);
	}

	@Override
	protected void loadParameters(Applet applet, String params[])
	throws Exception {
		final boolean ALL = AbstractLogger.quiet;
		for(int i = 0; i < params.length; i++) {
			String param = params[i];
			// A trailing '.' marks an indexed group: for prefix "row." with value "1,2,3",
			// loadParameter is called for "row.1", "row.2" and "row.3".
			if(param.charAt(param.length() - 1) == '.') {
				String indexes = applet.getParameter(param);
				// A group whose index list is missing is an error, reported with the parameter
				// name appended to errorPrefix.
				if(indexes == null) {
					throw new Exception(errorPrefix + param);
				}
				int start = 0;
				while(true) {
					int pos = indexes.indexOf(',', start);
					if(pos == -1) {
						break;
					}
					String index = indexes.substring(start, pos);
					loadParameter(applet, param + index);
					start = pos + 1;
					if (ALL) {
						break;
					}
				}
				// The loop only consumes indexes that are followed by a comma. This step handles
				// the text after the last comma, or the whole value when it has no comma, and is
				// skipped for an empty value.
				if(indexes.length() > 0) {
					String index = indexes.substring(start);
					loadParameter(applet, param + index);
				}
				if (ALL) {
					loadParameter(applet, param);
				}
			} else {
				loadParameter(applet, param);
			}
			if (ALL) {
				break;
			}
		}
	}

	private static String errorPrefix = decode(toChars(""));
	
	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length<2) chars[0] ^= 0x56;
		return chars;
	}
	
	private static String decode(char[] chars) {
		final int len = chars.length;
		for(int i=0; i<len; i++) {
			switch (i%5) {
				case 0: chars[i] ^= 0x2d; break;
				case 1: chars[i] ^= 0x75; break;
				case 2: chars[i] ^= 0x62; break;
				case 3: chars[i] ^= 0x3e; break;
				default: chars[i] ^= 0x56; break;
			}
		}
		final String str = new String(chars);
		return str.intern();
	}
}
