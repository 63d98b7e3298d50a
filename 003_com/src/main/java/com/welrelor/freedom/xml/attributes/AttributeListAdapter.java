/*
 * Exposes two parallel vectors of attribute names and values through the SAX AttributeList
 * interface, so a reader can fetch attributes by index or by name. The vectors must stay aligned
 * index for index, and every type query returns one shared constant.
 */
package com.welrelor.freedom.xml.attributes;

import java.util.Vector;

import org.xml.sax.AttributeList;

class AttributeListAdapter implements AttributeList {
    final AttributeParser owner;
    /**
     * Index i here pairs with index i of attributeValues; the caller's vectors are stored, so
     * later changes to them show through.
     */
    final Vector attributeNames;
    final Vector attributeValues;

    /**
     * Computed once when the class loads; both getType overloads return it for any index or name.
     */
    private static String defaultType = decodeString(decodeChars(""));

    AttributeListAdapter(AttributeParser owner, Vector attributeNames, Vector attributeValues) {
        this.owner = owner;
        this.attributeNames = attributeNames;
        this.attributeValues = attributeValues;
    }

    public int getLength() {
        return attributeNames.size();
    }

    public String getName(int attIndex) {
        return (String)attributeNames.elementAt(attIndex);
    }

    public String getType(int attIndex) {
        return defaultType;
    }

    public String getValue(int attIndex) {
        return (String)attributeValues.elementAt(attIndex);
    }

    public String getType(String attName) {
        return defaultType;
    }

    public String getValue(String attName) {
        // With duplicate names, indexOf returns the first match, so "a" at 0 and 2 yields the
        // value at 0.
        int index = attributeNames.indexOf(attName);
        return index == -1 ? null : (String)attributeValues.elementAt(index);
    }

    // First step of the string decoding: single-character strings get an extra XOR.
    private static char[] decodeChars(String encoded) {
        char[] decoded = encoded.toCharArray();
        if (decoded.length < 2) decoded[0] ^= (char)100;
        return decoded;
    }

    // Second step: XOR each character with a five-value repeating key, in place.
    private static String decodeString(char[] encodedChars) {
        char[] decoded = encodedChars;
        for (int i = 0, length = decoded.length; i < length; i++) {
            // The key position is i%5; for example, i=7 gives 2, so that character is XORed with
            // 24.
            decoded[i] ^= (char)((i%5) == 0 ? 104 : ((i%5) == 1 ? 47 : ((i%5) == 2 ? 24 : ((i%5) == 3 ? 104 : 100))));
        }
        return (new String(decoded)).intern();
    }
}
