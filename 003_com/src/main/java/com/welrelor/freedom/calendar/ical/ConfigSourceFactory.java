/*
 * Builds the typed property source for a servlet: a file-backed source when one init parameter is
 * absent, otherwise a source read straight from the servlet's init parameters. The parameter names
 * and the error text come from a static table that is filled once at class load by running each
 * entry through toXorChars and then decodeString.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.util.ExpandableProperties;
import com.welrelor.util.FileProperties;
import com.welrelor.util.ServletProperties;
import com.welrelor.util.TypedProperties;

import javax.servlet.ServletConfig;

public class ConfigSourceFactory {
	public static TypedProperties createSource(ServletConfig config) throws Exception {
		String configFile;
		TypedProperties source;
		String command;
		// A missing first parameter selects the file route. Its presence goes directly to the
		// servlet-backed source.
		if (config.getInitParameter(encodedStrings[0]) == null) {
			configFile = config.getInitParameter(encodedStrings[1]);
			if (configFile == null) {
				command = encodedStrings[2];
				// No file path is configured, so the call fails with a plain Exception instead of
				// returning null.
				throw new Exception(command);
			}
			source = new FileProperties(configFile);
			// In test mode the file source is dropped and the servlet-backed one is returned
			// instead.
			if (!DebugFlags.testMode)
				return source;
		}
		
		source = new ServletProperties(config);
		
		return source;
	}

	private static String[] encodedStrings = new String[] {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
	};

	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x75;
		}
		return chars;
	}
	
	/**
	 * XORs each char in place with one of five fixed values, picked by index mod 5. The result is
	 * interned.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, len = chars.length; len>i; i++) {
			char xor;
			switch (i % 5) {
			case 0: {
				xor = (char) 107;
				break;
			}
			case 1: {
				xor = (char) 18;
				break;
			}
			case 2: {
				xor = (char) 13;
				break;
			}
			case 3: {
				xor = (char) 68;
				break;
			}
			default: {
				xor = (char) 117;
				break;
			}
			}
			chars[i] = (char) (chars[i] ^ xor);
		}
		return new String(chars).intern();
	}

}
