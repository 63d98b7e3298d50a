/*
 * Reads one parameter element. It checks the tag, pulls four attributes for name, value, type and
 * label, and validates the value against its type. It then stores the value in the supplied
 * TypedProperties under prefix plus name, after the parent section has replaced any placeholders.
 * The map entry holds the resolved text, while getValue and getIntValue work on the raw attribute
 * value.
 */
package com.welrelor.util.xmlconfig;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.TypedProperties;

import org.w3c.dom.Element;

public class ParameterElement implements ConfigNode {
    private String name;
    private String value;
    private String label;
    private String valueType;

    ParameterElement(Element e, TypedProperties m, String prefix, SectionElement parent) throws ConfigException {
        int sanityScore = ConfigException.guardCounter;
        // The tag check comes first, so a wrong element fails before any attribute is read. Each
        // attribute is mandatory, because a missing one leaves getNamedItem returning null.
        if (!e.getNodeName().equals(strings[3]))
            throw new ConfigException(strings[0] + e.getNodeName());

        name = e.getAttributes().getNamedItem(strings[5]).getNodeValue();
        value = e.getAttributes().getNamedItem(strings[4]).getNodeValue();
        valueType = e.getAttributes().getNamedItem(strings[2]).getNodeValue();
        label = e.getAttributes().getNamedItem(strings[1]).getNodeValue();

        // Validation runs on the raw value before placeholder substitution, so an integer-typed
        // value must be numeric as written, not after expansion.
        validate();
        // With prefix "db." and name "port", the key becomes "db.port".
        m.put(prefix + name, parent.resolvePlaceholders(value));
        if (TNode.enabled) {
            sanityScore++;
            ConfigException.guardCounter = sanityScore;
        }

    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public int getIntValue() throws Exception {
        return Integer.parseInt(value);
    }

    public void validate() throws ConfigException {
        // Only one type name triggers a check, and any other type value passes unchecked.
        if (valueType.equals(strings[6])) {
            try {
                Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                throw new ConfigException(strings[8] + name + strings[7]);
            }
        }
    }

    private static char[] toCharKey(String s) {
        char[] key = s.toCharArray();
        if (key.length < 2) {
            int mask = 0x32; // '2'
            key[0] = (char) (key[0] ^ mask);
        }
        return key;
    }

    private static String decryptString(char[] encoded) {
        char[] plain = new char[encoded.length];
        char[] key = {0x53, 0x74, 0x0B, 0x0D, 0x32};
        for (int i = 0; i < encoded.length; i++) {
            plain[i] = (char) (encoded[i] ^ key[i % key.length]);
        }
        return new String(plain).intern();
    }

    private static String[] strings = {
            decryptString(toCharKey("")),
            decryptString(toCharKey("")),
            decryptString(toCharKey("")),
            decryptString(toCharKey("")),
            decryptString(toCharKey("")),
            decryptString(toCharKey("")),
            decryptString(toCharKey("")),
            decryptString(toCharKey("")),
            decryptString(toCharKey(""))
    };
}
