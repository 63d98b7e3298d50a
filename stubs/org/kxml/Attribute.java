/*
 * Stand-in for kXML 1 (org.kxml.Attribute), which no registry serves: a name/value pair of an
 * XML element, with only the members the configuration wizard calls.
 */
package org.kxml;

public class Attribute {

    private String name;
    private String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
