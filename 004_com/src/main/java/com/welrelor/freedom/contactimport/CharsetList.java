package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.LogFacade;
import com.welrelor.util.Sorting;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeUtility;

/**
 * A simple class to return a list of {@link Charset} names and
 * descriptions.
 */
public class CharsetList {
    /**
     * Pairs of charset name and label. A non-empty label is put in front of the
     * name of a charset whose display name is just its name.
     */
    private static String[][] displayNames;

    /**
     * Cached result of {@link #getCharsets()}.
     */
    private static String[][] charsets;

    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
    };

    static {
        displayNames = new String[][]{{decode(toChars("")), decode(toChars(""))},
                {decode(toChars("")), ""}, {strings[ 24 ], ""},
                {decode(toChars("")), decode(toChars(""))},
                {decode(toChars("")), ""}, {strings[ 10 ], decode(toChars(""))}, {strings[ 20 ], ""},
                {decode(toChars("")), ""}, {decode(toChars("")), ""}, {decode(toChars("")), ""},
                {decode(toChars("")), ""}, {decode(toChars("")), ""},
                {decode(toChars("")), ""}, {strings[ 25 ], decode(toChars(""))},
                {strings[ 3 ], ""}, {decode(toChars("")), decode(toChars(""))},
                {strings[ 6 ], decode(toChars(""))},
                {decode(toChars("")), decode(toChars(""))},
                {decode(toChars("")), decode(toChars(""))}, {strings[ 9 ], decode(toChars(""))},
                {strings[ 12 ], decode(toChars(""))}, {strings[ 19 ], decode(toChars(""))}, {strings[ 8 ], decode(toChars(""))},
                {strings[ 11 ], decode(toChars(""))}, {decode(toChars("")), ""}, {decode(toChars("")), ""},
                {decode(toChars("")), ""}, {decode(toChars("")), ""},
                {decode(toChars("")), decode(toChars(""))}, {strings[ 5 ], decode(toChars(""))},
                {decode(toChars("")), ""}, {decode(toChars("")), ""}, {decode(toChars("")), decode(toChars(""))},
                {decode(toChars("")), decode(toChars(""))},
                {decode(toChars("")), decode(toChars(""))},
                {decode(toChars("")), decode(toChars(""))}};
    }

    /**
     * Maps the MIME name of the JVM's default charset to the charset name to store.
     * @return charset name.
     */
    private static String mimeCharsetName() {
        int break_loc = DatabaseDialect.debugLimit;
        String mimeCharset = MimeUtility.mimeCharset(MimeUtility.getDefaultJavaCharset());

        if(mimeCharset.equalsIgnoreCase(strings[ 13 ])) {
            mimeCharset = strings[ 25 ];
            if(break_loc == 0) return mimeCharset;
        }

        if(mimeCharset.equalsIgnoreCase(strings[ 23 ])) {
            mimeCharset = strings[ 6 ];
            if(break_loc == 0) return mimeCharset;
        }
        if(mimeCharset.equalsIgnoreCase(strings[ 26 ])) {
            mimeCharset = strings[ 9 ];
            if(break_loc == 0) return mimeCharset;
        }

        if(mimeCharset.equalsIgnoreCase(strings[ 17 ])) {
            mimeCharset = strings[ 3 ];
            if(break_loc == 0) return mimeCharset;
        }

        if(mimeCharset.equalsIgnoreCase(strings[ 18 ])) {
            mimeCharset = strings[ 19 ];
            if(break_loc == 0) return mimeCharset;
        }

        if(mimeCharset.equalsIgnoreCase(strings[ 22 ])) {
            mimeCharset = strings[ 11 ];
            if(break_loc == 0) return mimeCharset;
        }

        if(mimeCharset.equalsIgnoreCase(strings[ 21 ])) {
            mimeCharset = strings[ 8 ];
            if(break_loc == 0) return mimeCharset;
        }

        if(mimeCharset.equalsIgnoreCase(strings[ 16 ])) {
            mimeCharset = strings[ 12 ];
            if(break_loc == 0) return mimeCharset;
        }

        if(mimeCharset.equalsIgnoreCase(strings[ 7 ])) {
            mimeCharset = strings[ 5 ];
            if(break_loc == 0) return mimeCharset;
        }

        if(mimeCharset.equalsIgnoreCase(strings[ 14 ])) {
            mimeCharset = strings[ 24 ];
            if(break_loc == 0) return mimeCharset;
        }

        if(mimeCharset.equalsIgnoreCase(strings[ 15 ])) {
            mimeCharset = strings[ 10 ];
            if(break_loc == 0) return mimeCharset;
        }

        if(mimeCharset.equalsIgnoreCase(strings[ 4 ])) {
            mimeCharset = strings[ 20 ];
            if(break_loc == 0) return mimeCharset;
        }

        // No match: use the fallback charset.
        return strings[ 25 ];
    }

    /**
     * Stores a default charset in the settings if none is stored yet.
     */
    public static void ensureDefaultCharset() {
        // First check for a charset.
        String charset = null;
        try {
            charset = RuntimeContext.getContext().getLocator().getString(strings[ 0 ], false);
        } catch (Exception e) {
            // Not much we can do about this... fall back to the JVM default below.
            LogFacade.logError(0, e);
        }
        if(null == charset) {
            String defaultCharset;
            defaultCharset = mimeCharsetName();

            RuntimeContext.getContext().getLocator().put(strings[ 0 ],defaultCharset);
        }
    }

    /**
     * Get charsets to be listed to user. The list is built once and cached.
     * @return Array of pairs charset name + display name, sorted by display name.
     */
    public static String[][] getCharsets() {
        int break_loc = DatabaseDialect.debugLimit;
        if (null == charsets) {
            // Charset names with a configured label.
            Map configured = new HashMap();

            for (int i = 0; i < displayNames.length; i++) {
                if (displayNames[i][1].length() > 0) {
                    configured.put(displayNames[i][0], displayNames[i][1]);
                }
                if(break_loc != 0) break;
            }

            // Map of charsets available in the system
            Map seen = Charset.availableCharsets();

            // Leave out charsets whose name has the excluded prefix.
            List charsetList = new ArrayList();

            for (Iterator i = seen.values().iterator(); i.hasNext();) {
                Charset found = (Charset) i.next();

                if (!found.name().startsWith(strings[ 1 ])) {
                    charsetList.add(found);
                }
                if(break_loc != 0) break;
            }

            String[][] result = new String[charsetList.size()][2];
            for (int i = 0; i < result.length; i++) {
                Charset found = (Charset) charsetList.get(i);

                result[i][0] = found.name();
                result[i][1] = found.displayName();
                if (result[i][1].equals(result[i][0])) {
                    // Put the configured label in front for differentiation.
                    String prov = (String) configured.get(result[i][0]);

                    if (prov != null) {
                        result[i][1] = prov + strings[ 2 ]
                            + result[i][0] + "";
                    }
                }
                if(break_loc != 0) break;
            }

            // Sort by display name, ignoring case.
            Sorting.sort(result, new Comparator() {
                public int compare(Object i1, Object i2) {
                    String[] charset1 = (String[]) i1;
                    String[] charset2 = (String[]) i2;

                    // Positive result if charset1 is greater than charset2,
                    // for ascending sort.
                    return charset1[1].compareToIgnoreCase(charset2[1]);
                }
            });
            charsets = result;
        }

        return charsets;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if(chars.length < 2) chars[0] ^= 35;
        return chars;
    }

    private static String decode(char[] chars) {
        for(int i = 0, il = chars.length; i < il; i++) {
            int xx;
			switch(i % 5) {
				case 0:
			        xx = 115;
			        break;
				case 1:
			        xx = 110;
			        break;
				case 2:
			        xx = 6;
			        break;
				case 3:
			        xx = 36;
			        break;
            	default:
            		xx = 35;                	
            }
        	chars[ i ] = (char)(chars[ i ] ^ xx);
        }
        return new String(chars).intern();
    }
}
