/*
 * Turns line-based name=value text into entries of the inherited values map, and for names
 * containing a second '$' also records an alias entry. load wraps the stream in a reader with a
 * fixed charset and hands it to parse. Each kept line goes through three replacements, a split at
 * the first '=', newline restoration and optional '$' prefix stripping before it is stored.
 */
package com.welrelor.bundle;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class PropertiesBundle extends PropertyBundle implements Comparable {
	
	public PropertiesBundle(String localeSpec, String baseName) {
			super(localeSpec, baseName);
	}

	// reads a properties file
	@Override
	public void load(InputStream input) throws IOException {
		
		// The charset name comes from the string table; closing the reader also closes the input
		// stream.
		Reader r = new InputStreamReader(input, strings[8]);
		parse(r);
		r.close();
	}	

	private void parse(Reader reader) throws IOException {
		
		boolean prevTaken = PropertyBundle.ot;
		// Clearing first stops a second load from mixing keys from two sources into values.
		values.clear();
		
		// i counts every physical line read, blanks and comments included, and appears in log and
		// error messages.
		int i = 0;
		BufferedReader br = new BufferedReader(reader);
		String line = br.readLine();
		//read line
		while (line != null) {
			
			// trim trailing/leading, white space
			line = line.trim();
			
			// strip a leading byte order mark (0xFEFF)
			if (i == 0 && line.length() > 0 && (line.charAt(0) == '\ufeff')) {	
				// Only the first line can carry the BOM, so later lines are not checked.
				line = line.substring(1);
			}
			
			// ignore blanks and comments
			if ((line.length() > 0) && !((line.charAt(0) == '#')))  {
				
				// The three replacements run in this order on each kept line, so a later one also
				// acts on text produced by an earlier one.
				line = StringUtils.replaceAll2(line, strings[4], strings[7]);

				line = StringUtils.replaceAll2(line, strings[1], strings[3]);
				
				line = StringUtils.replaceAll2(line, strings[0], "");
			
				// split out name=value
				int sep = line.indexOf('=');
				// A line without '=' is logged with its line index and the text, then skipped.
				if (sep == -1) {
					AbstractLogger.getInstance().logMessageAt(6, strings[6]+i+strings[5]+line);
					if (!prevTaken) {
						line = br.readLine();
						i++;
						continue;
					}
				}

				// Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
				String name = line.substring(0, sep).trim();
				
				name = StringUtils.replaceAll2(name, strings[3], "\n");
				
				String value = line.substring(sep+1).trim();
				
				// An empty value stores nothing, so "key=" leaves no entry in values.
				if (value.length() > 0) {
						
					value = StringUtils.replaceAll2(value, strings[3], "\n");

					// trim '$...$'
					if ((value.length() > 0) && (value.charAt(0) == '$')) {
						// "$x$Hello" becomes "Hello"; if there is no closing '$', the value is
						// kept as it is.
						int sep2 = value.indexOf('$', 1);
						if (sep2 != -1) {
							value = value.substring(sep2 + 1);
						}
					}					
					
					values.put(name, value);
					
					// map top key plus value to the sub key
					if (name.startsWith("")) {
					
						// The name up to its second '$', plus the value, becomes the alias key for
						// the rest of the name: "$t$sub" with value "v" stores "$t$v" -> "sub". A
						// name with no '$' after index 0 aborts parsing.
						int subSep = name.indexOf('$', 1);
						if (subSep == -1) {
							throw new RuntimeException(strings[6]+i+strings[2]);
						}
						
						String topKey = name.substring(0, subSep+1);
						String subKey = name.substring(subSep+1);
						
						String subValueKey = topKey+value;
						
						aliases.put(subValueKey, subKey);
					}
				}
			}
			line = br.readLine();
			i++;
			// When ot was set at entry, parsing stops after the first line.
			if (prevTaken)
				break;
		}
	}




	

	private static String[] strings = {
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
	};


	private static char[] toChars(String s) {
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 0x07;
		return a;
	}

	private static String decodeString(char[] a) {
		int len = a.length;
		for (int i = 0; i < len; i++) {
			// Each char is XORed with one of five constants chosen by index modulo 5.
			a[i] ^= (i%5==0?0x1d:(i%5==1?0x15:(i%5==2?0x5e:(i%5==3?0x70:0x07))));
		}
		return new String(a).intern();
	}

}
