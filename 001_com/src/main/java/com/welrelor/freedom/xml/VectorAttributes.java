/*
 * Presents two parallel Vectors as a SAX AttributeList, pairing the name and value at each index.
 * It stores the given Vectors themselves, so later changes to them show through.
 */
package com.welrelor.freedom.xml;

import java.util.Vector;

import org.xml.sax.AttributeList;

class VectorAttributes implements AttributeList {
    private final Vector names, values;

    VectorAttributes (Vector n, Vector v) {
        names = n;
        values = v;
    }

    public String getValue (String s) {
        // The first matching name wins, and an unknown name gives null.
        int index = names.indexOf(s);
        return (index == -1) ? null : (String)values.elementAt(index);
    }

    public int getLength () {
        return names.size();
    }

    public String getName(int i) {
        return (String)names.elementAt(i);
    }

    public String getType(int i) {
        return "CDATA";
    }

    public String getValue(int i) {
        return (String)values.elementAt(i);
    }

    public String getType(String s) {
        return "CDATA";
    }
}
