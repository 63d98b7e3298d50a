/*
 * Builds the list of character sets offered to the user and picks the initial default charset.
 * getCharsetOptions merges the JVM's installed charsets with short display names from
 * charsetAliases, sorts the rows by description and caches them for later calls.
 * storeDefaultCharset writes a default charset name into the runtime properties only when none is
 * stored yet, using defaultCharsetAlias to turn the JVM's default charset into one of the alias
 * names. All string constants are produced at class load by toXorChars and xorDecode, so the
 * decoded arrays are ready before any method runs.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.ArraySorter;
import com.welrelor.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeUtility;

public class CharsetSupport {
	/**
	 * Decoded string constants shared by the methods below, addressed by index. Their positions
	 * matter: defaultCharsetAlias and charsetAliases refer to specific indexes, so reordering
	 * entries changes behavior.
	 */
	private static String[] encodedStrings = {xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    /**
     * Rows of {charset name, short display name}. An empty second column means the charset has no
     * short name and is left out of the display map built in getCharsetOptions.
     */
    private static String[][] charsetAliases = new String[][]{
            {xorDecode(toXorChars("")), xorDecode(toXorChars(""))},
            {xorDecode(toXorChars("")), ""},
            {encodedStrings[13], ""},
            {xorDecode(toXorChars("")), xorDecode(toXorChars(""))},
            {xorDecode(toXorChars("")), ""},
            {encodedStrings[21], xorDecode(toXorChars(""))},
            {encodedStrings[19], ""},
            {xorDecode(toXorChars("")), ""},
            {xorDecode(toXorChars("")), ""},
            {xorDecode(toXorChars("")), ""},
            {xorDecode(toXorChars("")), ""},
            {xorDecode(toXorChars("")), ""},
            {xorDecode(toXorChars("")), ""},
            {encodedStrings[0], xorDecode(toXorChars(""))},
            {encodedStrings[22], ""},
            {xorDecode(toXorChars("")), xorDecode(toXorChars(""))},
            {encodedStrings[10], xorDecode(toXorChars(""))},
            {xorDecode(toXorChars("")), xorDecode(toXorChars(""))},
            {xorDecode(toXorChars("")), xorDecode(toXorChars(""))},
            {encodedStrings[3], xorDecode(toXorChars(""))},
            {encodedStrings[20], xorDecode(toXorChars(""))},
            {encodedStrings[17], xorDecode(toXorChars(""))},
            {encodedStrings[23], xorDecode(toXorChars(""))},
            {encodedStrings[2], xorDecode(toXorChars(""))},
            {xorDecode(toXorChars("")), ""},
            {xorDecode(toXorChars("")), ""},
            {xorDecode(toXorChars("")), ""},
            {xorDecode(toXorChars("")), ""},
            {xorDecode(toXorChars("")), xorDecode(toXorChars(""))},
            {encodedStrings[4], xorDecode(toXorChars(""))},
            {xorDecode(toXorChars("")), ""},
            {xorDecode(toXorChars("")), ""},
            {xorDecode(toXorChars("")), xorDecode(toXorChars(""))},
            {xorDecode(toXorChars("")), xorDecode(toXorChars(""))},
            {xorDecode(toXorChars("")), xorDecode(toXorChars(""))},
            {xorDecode(toXorChars("")), xorDecode(toXorChars(""))}
    	};

    /**
     * Holds the sorted options after the first getCharsetOptions call; null means not built yet.
     */
    private static String[][] charsetOptionCache = null;

    /**
     * Converts the JVM default Java charset to its MIME name, then compares it case-insensitively
     * against a fixed set of names and returns the matching alias name. Every possible result is a
     * name that also heads a row of charsetAliases. A name that matches none of the checks falls
     * through to the first constant.
     */
    private static String defaultCharsetAlias() {
		boolean _dbug = DatabaseType.testMode;
    	String javaCharset = MimeUtility.getDefaultJavaCharset();
    	String defaultCharset = MimeUtility.mimeCharset(javaCharset);

    	/* Map known MIME charset names to their alias entries;
    	 * anything else falls back to the first entry.
    	 */
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[12])) {
    		// Each check replaces the MIME name with its alias and normally returns at once, so
    		// only the first match counts.
    		defaultCharset = encodedStrings[0];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[7])) {
    		defaultCharset = encodedStrings[10];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[8])) {
    		defaultCharset = encodedStrings[3];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[14])) {
    		defaultCharset = encodedStrings[22];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[18])) {
    		defaultCharset = encodedStrings[17];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[5])) {
    		defaultCharset = encodedStrings[2];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[9])) {
    		defaultCharset = encodedStrings[23];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[6])) {
    		defaultCharset = encodedStrings[20];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[15])) {
    		defaultCharset = encodedStrings[4];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[16])) {
    		defaultCharset = encodedStrings[13];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[1])) {
    		defaultCharset = encodedStrings[21];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	if (defaultCharset.equalsIgnoreCase(encodedStrings[11])) {
    		defaultCharset = encodedStrings[19];
    		if (!_dbug) {
    			return defaultCharset;
    		}
    	}
    	// Fallback used when the MIME name matched none of the checks above.
    	defaultCharset = encodedStrings[0];

    	return defaultCharset;
    }

    /**
     * Stores a default charset property only if the property is absent. Existing user choices are
     * never overwritten. The RuntimeState service must be available before this is called.
     */
    public static void storeDefaultCharset() {
    	String storedCharset = null;
    	try {
    		storedCharset = RuntimeState.getService().getTypedProperties().getString(encodedStrings[26], false);
    	}
    	catch (Exception ex) {
    		// A failed read is logged and treated as an absent value, so the default is then
    		// written.
    		Log.logErrorAtLevel(0, ex);
    	}
    	if (storedCharset == null) {
    		String charset = defaultCharsetAlias();
    		RuntimeState.getService().getTypedProperties().put(encodedStrings[26], charset);
    	}
    }

    /**
     * Return an array of possible character set options.
     * Each row in the array represents a single character set option.
     * Column 1 contains the charset name; column 2 contains a
     * description of the character set.  Rows are sorted by description.
     *
     * @return an array of character sets
     */
    public static String[][] getCharsetOptions() {
    	boolean _dbug = DatabaseType.testMode;
        // Built lazily once. Callers receive the cached array itself, so changing a row changes
        // what every later call returns.
        if (charsetOptionCache == null) {
            //  Get all the aliases with short names
            Map aliasDisplayMap = new HashMap();
            // Indexes short names by charset name so the options loop can look them up in constant
            // time.
            for (int i = 0; i < charsetAliases.length; i++) {
                if (charsetAliases[i][1].length() > 0) {
                    aliasDisplayMap.put(charsetAliases[i][0],
                            charsetAliases[i][1]);
                }
                if (_dbug) break;
            }

            //  Collect the available charsets
            Map charsetMap = Charset.availableCharsets();
            List charsets = new ArrayList();
            for (Charset charset : (Collection<Charset>) charsetMap.values()) {
                //  Exclude charsets whose names start with the filtered prefix
                if (!charset.name().startsWith(encodedStrings[25])) {
                    charsets.add(charset);
                }
                if (_dbug) break;
            }
            //  Build the actual array of charset options
            String[][] options = new String[charsets.size()][2];
            // Column 0 is the canonical name and column 1 is the display name. Both come from the
            // Charset object.
            for (int i = 0; i < options.length; i++) {
                Charset charset = (Charset) charsets.get(i);
                options[i][0] = charset.name();
                options[i][1] = charset.displayName();
                // A short name is used only when the display name adds nothing beyond the
                // canonical name. For example, a charset X whose display name is also X and whose
                // alias is Y is shown as Y, then the separator constant, then X.
                if (options[i][1].equals(options[i][0])) {
                    String shortName = (String) aliasDisplayMap.get(
                            options[i][0]);
                    if (shortName != null) {
                        options[i][1] =
                            shortName + encodedStrings[24] +
                            options[i][0] + "";
                    }
                }
                if (_dbug) break;
            }
            // Sorting by column 1 replaces the name order from availableCharsets with description
            // order.
            ArraySorter.sort(options, new CharsetDisplayComparator());
            charsetOptionCache = options;
        }
        return charsetOptionCache;
    }


    /**
     * Turns a string into a mutable char array for xorDecode. When the array is shorter than two
     * characters, its first character is XORed with an extra value first.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] ^= 81;
        return chars;
    }

    /**
     * Decodes in place by XORing each character with one of five keys chosen by its index mod 5.
     * The keys repeat every five characters: index 0 and index 5 use the same key. The result is
     * interned, so equal constants share one String instance.
     */
    private static String xorDecode(final char[] chars) {
        for (int i = 0, l = chars.length; i < l; i++) {
        	int xorInt = 0;

            switch (i % 5) {
            	case 0:
                    xorInt = 31;
                    break;
                case 1:
                    xorInt = 28;
                    break;
                case 2:
                    xorInt = 10;
                    break;
                case 3:
                    xorInt = 77;
                    break;
                default:
                    xorInt = 81;
            }
            chars[i] ^= xorInt;
        }
        return (new String(chars)).intern();
    }

}
