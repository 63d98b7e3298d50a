/*
 * Reads and rewrites a numeric index held in a spool file's name. Names starting with prefix have
 * the form prefix + index + '.' + rest, while any other name counts as index 0.
 */
package com.welrelor.freedom.cache;

import java.io.File;

public class SpoolFileName {

	private File file;
	private static String prefix;
	static {
		prefix = xorToString(toXorChars(""));
	}
	
	public SpoolFileName(File f) {
		file = f;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getName() {
		return file.getName();
	}
	
	public int getIndex() {
		String name = getName();
		if (name.startsWith(prefix)) {
			// Takes the digits from position 5 up to the first '.'.
			return Integer.parseInt(name.substring(5, name.indexOf('.')));
		}
		return 0;
	}
	
	/**
	 * Example: "a.msg" with index 3 becomes prefix + "3.a.msg", and prefix + "2.a.msg" with index
	 * 5 becomes prefix + "5.a.msg".
	 */
	public String withIndex(int index) {
		String name = getName();
		if (name.startsWith(prefix)) {
			int p = name.indexOf('.');
			name = prefix + index + name.substring(p);
			return name;
		}
		name = prefix + index + '.' + name;		
		return name;
	}

	/**
	 * Example: prefix + "2.a.msg" gives "a.msg"; a name without the prefix is returned whole.
	 */
	public String getSuffix() {
		String name = getName();
		if (name.startsWith(prefix)) {
			name = name.substring(name.indexOf('.') + 1); 
		}
		return name;
	}
	
	/**
	 * Example: prefix + "2.a.msg" gives "a", and so does "a.msg".
	 */
	public String getSegment() {
		String name = getName();
		if (name.startsWith(prefix)) {
			int p = name.indexOf('.');
			return name.substring(p + 1, name.indexOf('.', p + 1));
		}
		return name.substring(0, name.indexOf('.'));
	}

	private static char[] toXorChars(String v) {
		char[] c = v.toCharArray();
		if (c.length < 2) c[0] = (char) (c[0] ^ 93);
		return c;
	}

	/**
	 * Same scheme as in SpoolFileMailer but with its own keys, chosen by position modulo 5.
	 */
	private static String xorToString(char[] chars) {
		int length = chars.length;
		for (int i = 0; i < (length = chars.length); i++) {
			char c = chars[i];
			switch (i % 5) {
				case 0: c = (char) (c ^ 40); break;
				case 1: c = (char) (c ^ 89); break;
				case 2: c = (char) (c ^ 17); break;
				case 3: c = (char) (c ^ 11); break;
				default: c = (char) (c ^ 93);
			}
			chars[i] = c;
		}
		return new String(chars).intern();
	}
	
}
