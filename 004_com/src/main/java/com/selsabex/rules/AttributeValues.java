package com.selsabex.rules;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * The values of one DNS TXT attribute, joined into one text.
 */
public class AttributeValues {

    private String text = "";

    public AttributeValues(Attribute attribute) throws NamingException {
        NamingEnumeration values = attribute.getAll();
        while (values.hasMore()) {
            text += values.next().toString();
        }
    }

    public String toString() {
        return text;
    }
}
