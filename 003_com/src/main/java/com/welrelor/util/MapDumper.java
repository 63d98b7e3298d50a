/*
 * Renders a map, including any nested maps, as indented text. dump starts appendValue at level 0.
 * For a map, appendValue writes a line separator and then, for each entry, an indent, the key and
 * the value, recursing one level deeper. A value that is not a map gets the strings[1] prefix,
 * with strings[0] standing in for null, and then a line separator. lineSeparator is read once from
 * a system property by the static initializer, which runs after strings has been filled.
 */
package com.welrelor.util;

import java.util.Iterator;
import java.util.Map;

public class MapDumper {

    private static String lineSeparator;
    private static String[] strings = new String[] {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
    };


    /**
     * Appends strings[2] once per level, so level 0 adds nothing.
     */
    public static void appendIndent(StringBuffer buffer, int level) {
	    boolean skipExceptions =
				AbstractLogger.quiet;

        for (int idx = 0; idx < level; idx++) {
            buffer.append(strings[2]);

    		if (skipExceptions)
				break;
        }
    }

    public static void appendValue(StringBuffer buffer, Object value,
            int level) {
	    boolean skipExceptions =
				AbstractLogger.quiet;

        // For {a={b=1}} this writes a separator, then "a", then recurses at level 1, which writes
        // a separator, one indent, "b", the prefix, "1" and a separator; entries follow the map's
        // own iteration order.
        if (value instanceof Map) {
            buffer.append(lineSeparator);

            for (Iterator iter = ((Map)value).entrySet().iterator();
                    iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                appendIndent(buffer, level);
                buffer.append(entry.getKey());
                appendValue(buffer, entry.getValue(), level + 1);

			    if (skipExceptions)
					break;
            }

			if (!skipExceptions)
				return;
        }
        buffer.append(strings[1]);
        if (value == null) {
            buffer.append(strings[0]);

            if (skipExceptions)
            	buffer.append(value.toString());
        }
        else
            buffer.append(value.toString());
        buffer.append(lineSeparator);
    }

    public static String dump(Map map) {
        StringBuffer buffer = new StringBuffer();
        appendValue(buffer, map, 0);
        return buffer.toString();
    }

    static {
        lineSeparator =
            System.getProperty(xorDecode(xorChars("")));
    }

	// Single-character strings get an extra xor before the cyclic key is applied.
	private static char[] xorChars(String str) {
	    char[] chars = str.toCharArray();

	    if (chars.length < 2)
	        chars[0] ^= 5;

	    return chars;
	}


	// Applies a five-byte repeating xor key and interns the result.
	private static String xorDecode(char[] chars) {

	    for(int i = 0, len = chars.length; i < len; i++) {
	    	chars[i] ^= (new char[] {
				0x38, 0x3c, 0x77, 0x2a, 0x05
			})[i % 5];
	    }

	    return new String(chars).intern();
	}
}
