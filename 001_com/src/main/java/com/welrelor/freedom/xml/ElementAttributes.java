/*
 * Presents the attribute names and values held by an XmlStream as a SAX AttributeList. It reads
 * both lists through XmlStream's static accessors on every call and reports every type as CDATA.
 */
package com.welrelor.freedom.xml;

import org.xml.sax.AttributeList;

class ElementAttributes implements AttributeList {
    private final XmlStream stream;

    ElementAttributes (XmlStream ss) {
        stream = ss;
    }

    public String getValue (String s) {
        // Looks up the first name that matches, then reads the value at the same index; an unknown
        // name gives null.
        int index = XmlStream.getAttributeNames(stream).indexOf(s);
        return (index == -1) ? null : (String)XmlStream.getAttributeValues(stream).get(index);
    }

    public int getLength () {
        return XmlStream.getAttributeNames(stream).size();
    }

    public String getName(int i) {
        return (String)XmlStream.getAttributeNames(stream).get(i);
    }

    public String getType(int i) {
        return "CDATA";
    }

    public String getValue(int i) {
        return (String)XmlStream.getAttributeValues(stream).get(i);
    }

    public String getType(String s) {
        return "CDATA";
    }
}
