/*
 * Presents a Map of attribute names to values as a SAX AttributeList, so code that takes an
 * AttributeList, such as the Message2 constructor, can be fed from a plain map. Index lookups read
 * a list of name and value pairs copied in the map's iteration order, name lookups read the given
 * map itself, and every attribute reports the same type string.
 */
package com.welrelor.freedom.attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.AttributeList;

public class init implements AttributeList {
    /**
     * Each entry is a two-element array, name at [0] and value at [1], so index i gives the i-th
     * attribute.
     */
    private List entries;
    /**
     * Ends up as the map passed to the constructor, so name lookups see later changes to it while
     * index lookups keep the copied list.
     */
    private Map values;

    /**
     * One type string, built at class load, reported for every attribute.
     */
    static private String attributeType = null;
    static {
        attributeType = decodeChars(prepareChars(""));
    }

    /**
     * Keys and values are cast to String, so a map with entries of any other type fails with
     * ClassCastException.
     */
    public init(Map values) {
        int flag = Message2.breakFlag;
        entries = new ArrayList();
        this.values = new HashMap();
        Iterator it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            entries.add(new String[]
                    {(String) e.getKey(), (String) e.getValue()});
            if (flag != 0) {
                break;
            }
        }
        this.values = values;

    }

    public int getLength() {
        return entries.size();
    }

    public String getName(int i) {
        // An index at or past the end gives null rather than an exception.
        if (i >= entries.size()) {
            return null;
        }
        return ((String[]) entries.get(i))[0];
    }

    public String getType(int i) {
        return attributeType;
    }

    public String getValue(int i) {
        if (i >= entries.size()) {
            return null;
        }
        return ((String[]) entries.get(i))[1];
    }

    public String getType(String name) {
        return attributeType;
    }

    /**
     * Null when the name is absent from the map.
     */
    public String getValue(String name) {
        return (String) values.get(name);
    }

    static private char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input has its first char XORed with 115.
        if (chars.length < 2) {
            int mask = 115;
            chars[0] ^= mask;
        }
        return chars;
    }

    static private String decodeChars(char[] chars) {
        char[] temp = chars;
        // Each char is XORed with a mask picked by its index mod 5, so index 1 uses mask 118; the
        // result is interned.
        for (int i = 0, n = temp.length; i < n; i++) {
            char ch = temp[i];
            int mask;
            switch(i % 5) {
                case 0:
                    mask = 91;
                    break;
                case 1:
                    mask = 118;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 86;
                    break;
                default:
                    mask = 115;
            }
            temp[i] = (char) (ch ^ mask);
        }
        String s = new String(temp).intern();
        return s;
    }
}
