/*
 * Stand-in for kXML 1 (org.kxml.kdom.Element), which no registry serves: a named XML element
 * with attributes, with only the members the configuration wizard calls.
 */
package org.kxml.kdom;

import java.util.Vector;

import org.kxml.Attribute;

public class Element extends Node {

    private String name;
    private Vector attributes = new Vector();

    public Element(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addAttribute(Attribute attribute) {
        attributes.addElement(attribute);
    }

    /** The attribute of that name, or null. */
    public Attribute getAttribute(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = (Attribute) attributes.elementAt(i);
            if (a.getName().equals(name))
                return a;
        }
        return null;
    }
}
