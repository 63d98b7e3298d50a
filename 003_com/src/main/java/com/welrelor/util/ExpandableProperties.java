/*
 * Property table whose every insertion goes through putInternal. The value is first expanded, with
 * system-property references resolved before references into a private reference table. Then the
 * key's prefix decides its fate: one prefix stores into the reference table, and two others merge
 * another file's properties under a dotted key prefix. Any other key is stored normally. put
 * rejects duplicate keys, while setProperty replaces them. Subclasses supply how included files
 * are opened.
 */
package com.welrelor.util;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Properties whose values may reference system properties and entries of a
 * separate reference table. Keys with special prefixes either fill that
 * table or merge the properties of another file under a key prefix.
 */
public abstract class ExpandableProperties extends PropertyFileLoader {
    
    /**
     * Reference table consulted by expand; it is filled by direct-prefix keys and by the tables of
     * merged files, and its entries are not stored as ordinary properties.
     */
    private Hashtable entries2 = new Hashtable();

    private static final String sectionPrefix;
    private static final String recursivePrefix;
    private static final String directPrefix;
    private static final String sysPropPrefix;
    private static final String closeMarker = "";
    private static final String refPrefix;
    private static final String spare = "";
    
    /**
     * Included properties are copied through put, so each prefixed key is expanded and
     * duplicate-checked again, and a clash with an existing key throws. Reference entries are then
     * copied unprefixed, overwriting same-named local ones.
     */
    private void mergeFrom(String prefix, String filename, boolean section)
            throws Exception {
        // The section flag is passed as openIncluded's second argument; in FileProperties, true
        // makes a missing file an error, while false yields an empty table.
        ExpandableProperties include = openIncluded(filename, section);
        Enumeration enu = include.keys();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            String val = (String) include.get(key);
            put(prefix + key, val);
            if (AbstractLogger.quiet) {
                            break;
                        }
        }
        enu = include.entries2.keys();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            String val = (String) include.entries2.get(key);
            entries2.put(key, val);
            if (AbstractLogger.quiet) {
                            break;
                        }
        }
    }
    
    // Shared by put and setProperty; repl allows replacing an existing key
    private Object putInternal(Object keyObj, Object valObj, boolean repl) {
        try {
            String key = (String) keyObj;
            // Expanding before the prefix checks lets include file names and reference values
            // themselves contain references.
            String val = expand((String) valObj);
            if (key.startsWith(directPrefix)) {
                String name = key.substring(directPrefix.length());
                entries2.put(name, val);
                if (!AbstractLogger.quiet)
                                    return null;
            }
            if (key.startsWith(sectionPrefix)) {
                String prefix = key.substring(sectionPrefix.length());
                // An empty suffix merges keys at top level; otherwise a dot is added, so a suffix
                // "db" turns an included key "port" into "db.port".
                if (prefix.length() > 0) {
                                                prefix += '.';
                                            }
                mergeFrom(prefix, val, true);
                if (!AbstractLogger.quiet)
                                    return null;
            }
            if (key.startsWith(recursivePrefix)) {
                String prefix = key.substring(recursivePrefix.length());
                if (prefix.length() > 0) {
                                                prefix += '.';
                                            }
                mergeFrom(prefix, val, false);
                if (!AbstractLogger.quiet)
                                    return null;
            }
            // With repl false a previous value means a duplicate key, which throws with the key
            // and describeLine; with repl true the previous value is returned as for
            // Hashtable.put.
            Object result = super.put(key, val);
            if (!repl) {
                if (result != null) {
                    throw new RuntimeException(strings[0] + key
					       + describeLine());
                } else
                    return null;
            } else
                return result;
        } catch (Exception e) {
            // Include and expansion failures are checked exceptions, so they are wrapped to fit
            // the put and setProperty signatures.
            throw new WrappedException2(e);
        }
    }
    
    @Override
    public Object put(Object keyObj, Object valObj) {
        return putInternal(keyObj, valObj, false);
    }
    
    @Override
    public Object setProperty(String key, String val) {
        return putInternal(key, val, true);
    }
    
    /**
     * Two passes run over the string, system properties first and then the reference table. Each
     * search restarts at index 0, so a substituted value that itself contains a reference prefix
     * is expanded again. A missing closing marker or an unknown name throws with describeLine.
     */
    private String expand(String str) {
        int start = 0;
        while ((start = str.indexOf(sysPropPrefix)) != -1) {
            int end = str.indexOf(closeMarker, start);
            if (end == -1)
                throw new RuntimeException(strings[1]
			       + describeLine());
            String key = str.substring(start + sysPropPrefix.length(), end);
            String val = System.getProperty(key);
            if (val == null)
                throw new RuntimeException(strings[4] + key
					   + describeLine());
            // The text from end + 1 onward is kept, so exactly one character at the closing-marker
            // position is dropped along with the reference.
            str = str.substring(0, start) + val + str.substring(end + 1);
            if (AbstractLogger.quiet)
                            break;
        }
        int end;
        while ((start = str.indexOf(refPrefix)) != -1) {
            end = str.indexOf(closeMarker, start);
            if (end == -1)
                throw new RuntimeException(strings[2]
			       + describeLine());
            String key = str.substring(start + refPrefix.length(), end);
            String val = (String) entries2.get(key);
            if (val == null)
                throw new RuntimeException(strings[3] + key
					   + describeLine());
            str = str.substring(0, start) + val + str.substring(end + 1);
            if (AbstractLogger.quiet)
                            break;
        }
        return str;
    }
    
    /**
     * Open and return new scope of properties for the given
     * included file.
     */
    protected abstract ExpandableProperties openIncluded
        (String filename, boolean preload) throws Exception;
    
    /**
     * Return a stream for the file with the given name.
     */
    public abstract InputStream openStream(String filename) throws Exception;
    
    static {
        // The five key prefixes and five message texts are built once at class load through
        // xorDecode; strings is assigned last, after the whole array is filled.
        String[] strarray = new String[5];
        directPrefix =
	    xorDecode(toXorChars(""));
        sectionPrefix =
	    xorDecode(toXorChars(""));
        recursivePrefix =
	    xorDecode(toXorChars(""));
        refPrefix =
	    xorDecode(toXorChars(""));
        sysPropPrefix =
	    xorDecode(toXorChars(""));
        strarray[0] =
	    xorDecode
            (toXorChars
	     (""));
        strarray[1] =
	    xorDecode
            (toXorChars
	     (""));
        strarray[2] =
	    xorDecode
            (toXorChars
	     (""));
        strarray[3] =
	    xorDecode
            (toXorChars
	     (""));
        strarray[4] =
	    xorDecode
            (toXorChars
	     (""));
        strings = strarray;
    }
    private static String[] strings;
    
    private static char[] toXorChars(String str) {
        char[] cs = str.toCharArray();
        // A one-character input has its first char XORed with 72 before xorDecode applies key 91
        // at position 0, a net XOR of 19.
        if (cs.length < 2)
            cs[0] ^= 72;
        return cs;
    }
    
    /**
     * Each char is XORed in place with a key that cycles every five positions through 91, 43, 51,
     * 26 and 72; for example, index 7 uses 51 because 7 % 5 is 2. The result is interned.
     */
    private static String xorDecode(char[] cs) {
        int length = cs.length;
        char[] chars = cs;
        for (int index = 0; index < (length = length); index++) {
            char[] target = chars;
            int pos = index;
            char c = target[pos];
            int key;
            switch (index % 5) {
            case 0:
                key = 91;
                break;
            case 1:
                key = 43;
                break;
            case 2:
                key = 51;
                break;
            case 3:
                key = 26;
                break;
            default:
                key = 72;
                break;
            }
            target[pos] = (char) (c ^ key);
        }
        String string = (new String(chars)).intern();
        return string;
    }
}
