/*
 * Represents a named definition element whose value other parameter values can reference through
 * placeholders. The constructor checks the tag name and then reads the name and value attributes
 * from the element.
 */
package com.welrelor.util.xmlconfig;

import org.w3c.dom.Element;

public class DefinitionEntry implements ConfigNode {
    private String name, value;
    private String resolvedValue;

    DefinitionEntry(Element e) throws ConfigException {
        // A mismatched tag raises ConfigException with the offending node name appended to the
        // message.
        if (!e.getNodeName().equals(strings[0]))
            throw new ConfigException(strings[2] + e.getNodeName());

        // A missing attribute makes getNamedItem return null, so this dereference fails with a
        // NullPointerException rather than a ConfigException.
        name = e.getAttributes().getNamedItem(strings[1]).
                getNodeValue();
        value = e.getAttributes().getNamedItem(strings[3]).getNodeValue();
    }

    public String getName() {
        return name;
    }

    public String getResolvedValue() {
        return resolvedValue;
    }

    public String getValue() {
        return value;
    }

    private static char[] toCharKey(String s) {
        char[] key = s.toCharArray();
        if (key.length < 2) {
            int mask = 0x50; // 'P'
            key[0] = (char) (key[0] ^ mask);
        }
        return key;
    }

    private static String decryptString(char[] encoded) {
        char[] plain = new char[encoded.length];
        char[] key = {0x52, 0x27, 0x45, 0x16, 0x50};
        for (int i = 0; i < encoded.length; i++) {
            plain[i] = (char) (encoded[i] ^ key[i % key.length]);
        }
        return new String(plain).intern();
    }

    private static String[] strings = {
            decryptString(toCharKey("")),
            decryptString(toCharKey("")),
            decryptString(toCharKey("")),
            decryptString(toCharKey(""))
    };
}
