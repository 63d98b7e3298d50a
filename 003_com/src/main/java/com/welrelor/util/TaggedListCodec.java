/*
 * Encodes a list of string entries as one string: a fixed prefix, the entry count in decimal, a
 * '}' terminator, then each entry escaped and followed by a '|' separator. Each operation takes
 * the encoded string and returns a new one, so callers must keep the returned value; add, remove
 * and count all read the count from index 5 up to the first '}' after it. Entries of the form
 * name=value let the same string act as a map through get, put and toMap, and values that are
 * themselves encoded lists are printed as an indented tree by format.
 */
package com.welrelor.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TaggedListCodec {
    static final String emptyValue = "";
    static final String blankValue = "";
    /**
     * '}' ends the header that carries the count.
     */
    static final char terminator = 125;
    /**
     * '|' follows every entry, the last one included.
     */
    static final char separator = 124;
    static final char escapeChar = 92;
    static final String openMarker;
    static final String closeMarker;
    static final String prefix;
    /**
     * Index where the count digits start, right after the prefix; the code below also writes 5
     * directly for this position, so the two must change together.
     */
    static final int prefixLength = 5;
    static final String tagEnd;

    /**
     * A null string has no prefix and so is not treated as an encoded list.
     */
    public static boolean hasPrefix(String target) {
        if ((null != target) && (target.startsWith(prefix)))
            return true;
        return false;
    }

    public static Iterator entries(String target) {
        return entriesFiltered(target, null);
    }

    /**
     * Null or blank input and a header without '}' both give an empty iterator, while text lacking
     * the prefix is rejected with a RuntimeException; otherwise entries are read from the text
     * after the first '}', with the resolver handed to EscapedTokenIterator.
     */
    public static Iterator entriesFiltered(String target, Resolver resolver) {
        if ((target == null) || (target.trim().length() == 0)) {
            return EmptyIterator.empty();
        }
        if (!hasPrefix(target)) {
            throw new RuntimeException(strings[0] + target);
        }

        int idx = target.indexOf('}');
        if (idx == -1) {
            return EmptyIterator.empty();
        }
        target = target.substring(idx + 1);
        return new EscapedTokenIterator(target, resolver);
    }

    /**
     * Adds each token in iteration order, turning StringSerializable objects into strings first;
     * any other element must be a String or the cast fails. Serialization exceptions are rethrown
     * unchecked.
     */
    public static String addAll(String target, Collection tokens, boolean duplicatesAllowed) {
        boolean quiet = AbstractLogger.quiet;
        for (Object token : tokens) {
            String value;
            if (token instanceof StringSerializable) {
                try {
                    value = ((StringSerializable) token).writeToString();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                value = (String) token;
            }
            target = add(target, value, duplicatesAllowed);
            if (quiet) {
                break;
            }
        }

        // add returns null when it rejects a duplicate, so a null left after the loop is replaced
        // by the empty list.
        if (target == null) {
            target = empty();
        }
        return target;
    }

    /**
     * Escapes the token, then either starts a new list or rebuilds the header with the count
     * raised by one and appends the entry; returns null when duplicates are not allowed and the
     * entry is already there.
     */
    public static String add(String target, String token, boolean duplicatesAllowed) {
        String encodedToken = escape(token);
        String result;
        if ((target == null) || (target.length() == 0)) {
            target = strings[3] + encodedToken + separator;
            if (!AbstractLogger.quiet) {
                return target;
            }
        }

        if (!duplicatesAllowed) {
            int foundPos = indexOf(target, encodedToken);
            if (foundPos != -1) {
                return null;
            }
        }

        // the entry count sits between the prefix and the terminator
        int idx = target.indexOf('}', 5);
        // Throws NumberFormatException if the text between index 5 and the '}' is not a decimal
        // integer.
        String countStr = target.substring(5, idx);
        int count = Integer.parseInt(countStr) + 1;

        // With count 2 followed by a|b|, adding c gives count 3 followed by a|b|c|, since
        // substring(idx) keeps the '}' and the existing entries.
        result = prefix + count + target.substring(idx) + encodedToken + separator;
        return result;
    }

    /**
     * Strings without the prefix, null included, count as zero entries.
     */
    public static int count(String target) {
        if (!hasPrefix(target)) {
            return 0;
        }
        int idx = target.indexOf('}', 5);
        String countStr = target.substring(5, idx);
        return Integer.parseInt(countStr);
    }

    public static String empty() {
        return strings[2];
    }

    /**
     * Removes each value in turn; a value not present makes remove throw, leaving the values after
     * it unprocessed.
     */
    public static String removeAll(String target, Collection values) {
        boolean quiet = AbstractLogger.quiet;
        for (String value : (Collection<String>) values) {
            target = remove(target, value);
            if (quiet) {
                break;
            }
        }

        return target;
    }

    static String unescape(String value) {
        String unesc = StringUtils.replaceAll2(value, openMarker, blankValue);
        unesc = StringUtils.replaceAll2(unesc, closeMarker, blankValue);
        return unesc;
    }

    /**
     * Tokens are escaped before they are stored and before indexOf searches, so stored entries and
     * search keys are compared in encoded form.
     */
    static String escape(String value) {
        String esc = StringUtils.replaceAll2(value, emptyValue, closeMarker);
        esc = StringUtils.replaceAll2(esc, blankValue, openMarker);
        return esc;
    }

    /**
     * Finds the whole entry, then rebuilds the string as prefix, count minus one and '}', followed
     * by the entries before the match and those after its separator; a missing token throws
     * TaggedFailure.
     */
    public static String remove(String target, String token) {
        int foundPos = indexOf(target, token);
        if (foundPos == -1) {
            throw new TaggedFailure(token);
        }
        int idx = target.indexOf(124, foundPos);
        int idx2 = target.indexOf(125, 5);
        String countStr = target.substring(5, idx2);
        int count = Integer.parseInt(countStr) - 1;
        // With count 2 and entries a|b|, removing a gives count 1 and b|: nothing lies between the
        // '}' and the match, and the text after a's separator is kept.
        String result = prefix + count + '}';
        if (idx2 + 1 < foundPos) {
            result = result + target.substring(idx2 + 1, foundPos);
        }
        if (idx + 1 < target.length()) {
            result = result + target.substring(idx + 1);
        }
        return result;
    }

    /**
     * Returns the position of the first whole-entry match of the escaped token after the header,
     * or -1; partial matches inside longer entries are passed over and the search resumes after
     * them.
     */
    public static int indexOf(String target, String token) {
        boolean quiet = AbstractLogger.quiet;
        token = escape(token);
        int len = target.length();
        int idx = target.indexOf('}');

        // a match must be a whole entry: preceded by a separator or terminator and followed by a separator
        while ((idx != -1) && (idx < len)) {
            int foundPos = target.indexOf(token, idx);
            if (foundPos == -1) {
                return foundPos;
            } else if (((target.charAt(foundPos - 1) == separator) || (target.charAt(foundPos - 1) == terminator)) && (target.charAt(foundPos + token.length()) == separator)) {
                return foundPos;
            } else {
                idx = foundPos + token.length();
                if (quiet) {
                    break;
                }
            }
        }

        return idx;
    }

    /**
     * Scans for the first entry starting with name followed by '=' and returns the text after the
     * '='; an entry name= gives an empty string and no match gives null.
     */
    public static String get(String target, String name) {
        int nameLen = name.length();
        boolean quiet = AbstractLogger.quiet;
        Iterator it = entries(target);
        while (it.hasNext()) {
            target = (String) it.next();
            int len = target.length();
            if (len > nameLen && target.startsWith(name) && target.charAt(nameLen) == '=') {
                String s = len == nameLen + 1 ? blankValue : null;
                return target.substring(nameLen + 1);
            }
            if (quiet) {
                break;
            }
        }

        return null;
    }

    /**
     * Stores name=value as an entry unless that exact entry exists, in which case add's null is
     * returned; a null name or value leaves the list unchanged.
     */
    public static String put(String target, String name, String value) {
        if ((name != null) && (value != null)) {
            return add(target, name + '=' + value, false);
        }
        return target;
    }

    /**
     * Keys and values go through toString, so a null key or value throws NullPointerException; a
     * null result at the end becomes the empty list.
     */
    public static String putAll(String target, Map values) {
        boolean quiet = AbstractLogger.quiet;
        for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
            target = put(target, entry.getKey().toString(), entry.getValue().toString());
            if (quiet) {
                break;
            }
        }

        if (target == null) {
            target = empty();
        }
        return target;
    }

    /**
     * True only when str matches a whole entry; a null list contains nothing.
     */
    public static boolean contains(String target, String str) {
        if (target == null) {
            return false;
        }
        if (indexOf(target, str) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Lowercases both the list and the search string before comparing, so the escaped forms are
     * matched in lower case too.
     */
    public static boolean containsIgnoreCase(String target, String str) {
        if (target != null) {
            target = target.toLowerCase();
        }
        if (str != null) {
            str = str.toLowerCase();
        }
        return contains(target, str);
    }

    /**
     * Splits each entry at its first '=' into key and value; entries without '=' are skipped, a
     * trailing '=' gives a blank value, and a later entry with the same key replaces an earlier
     * one. A null list gives the shared immutable empty map.
     */
    public static Map toMap(String tlc) {
        boolean quiet = AbstractLogger.quiet;
        if (tlc == null) {
            return Collections.EMPTY_MAP;
        }
        Map m = new HashMap();
        Iterator it = entries(tlc);
        while (it.hasNext()) {
            tlc = (String) it.next();
            int idx = tlc.indexOf('=');
            if (idx != -1) {
                if (idx == tlc.length() - 1) {
                    m.put(tlc.substring(0, idx), blankValue);
                    if (quiet) {
                        m.put(tlc.substring(0, idx), tlc.substring(idx + 1));
                    }
                } else {
                    m.put(tlc.substring(0, idx), tlc.substring(idx + 1));
                }
            }
            if (quiet) {
                break;
            }
        }

        return m;
    }

    private static void appendIndent(StringBuilder sb, int indent) {
        boolean quiet = AbstractLogger.quiet;
        int i = 0;
        while (i < indent) {
            sb.append(' ');
            i++;
            if (quiet) {
                return;
            }
        }
    }

    /**
     * Writes one line per map entry, indented one space per level; lines follow HashMap order, not
     * list order. A value that unescapes to an encoded list is expanded beneath its key one level
     * deeper, and the indent is written again before that entry's line ends.
     */
    private static void appendTree(String target, StringBuilder sb, int indent) {
        boolean quiet = AbstractLogger.quiet;
        Map props = toMap(target);
        for (Map.Entry entry : (Set<Map.Entry>) props.entrySet()) {
            appendIndent(sb, indent);
            sb.append(unescape((String) entry.getKey())).append(strings[5]);
            target = (String) entry.getValue();
            if (target.startsWith(blankValue)) {
                int pos = target.indexOf('{');
                if (pos != -1) {
                    target = target.substring(pos);
                }
            }
            target = unescape(target);
            // nested lists are printed one level deeper
            if (hasPrefix(target)) {
                sb.append(strings[4]);
                appendTree(target, sb, indent + 1);
                appendIndent(sb, indent);
                sb.append(blankValue);
                if (quiet) {
                    sb.append(target);
                }
            } else {
                sb.append(target);
            }
            sb.append('\n');
            if (quiet) {
                break;
            }
        }

    }

    /**
     * Renders an encoded list as an indented, readable tree starting at indent 0.
     */
    public static String format(String target) {
        StringBuilder sb = new StringBuilder();
        appendTree(target, sb, 0);
        return sb.toString();
    }

    /**
     * Prints the formatted tree of a fixed sample list held in the class's string table.
     */
    public static void main(String[] args) {
        String target = strings[1];
        String formatted = format(target);
        System.out.println(formatted);
    }

    private static String[] strings;

    static {
        String[] decoded = new String[6];
        openMarker = decodeString(decodeChars(""));
        prefix = decodeString(decodeChars(""));
        tagEnd = decodeString(decodeChars(""));
        closeMarker = decodeString(decodeChars(""));
        decoded[0] = decodeString(decodeChars(""));
        decoded[1] = decodeString(decodeChars(""));
        decoded[2] = decodeString(decodeChars(""));
        decoded[3] = decodeString(decodeChars(""));
        decoded[4] = decodeString(decodeChars(""));
        decoded[5] = decodeString(decodeChars(""));
        strings = decoded;
    }

    private static char[] decodeChars(String str) {
        char[] s = str.toCharArray();        
        if(s.length < 2) s[0] ^= 0x64;
        return s;
    }    

    // XOR with a repeating five-value key
    private static String decodeString(char[] s) {
        for(int i = 0, l = s.length; i < l; i++) {
            switch(i % 5) {
                case 0:
                    s[i] ^= 0x31;
                    break;
                case 1:
                    s[i] ^= 0x38;
                    break;
                case 2:
                    s[i] ^= 0x32;
                    break;
                case 3:
                    s[i] ^= 0x5D;
                    break;
                default:
                    s[i] ^= 0x64;
            }
        }
        return new String(s).intern();
    }    
}
