/*
 * Stand-in for kXML 1 (org.kxml.kdom.Node), which no registry serves: a node of the kXML DOM
 * holding child elements and text, with only the members the configuration wizard calls.
 */
package org.kxml.kdom;

import java.util.Vector;

public class Node {

    private Vector children = new Vector();

    /** Adds an Element or a String (text) as the last child. */
    public void addChild(Object child) {
        children.addElement(child);
    }

    public int getChildCount() {
        return children.size();
    }

    /** An Element or a String (text). */
    public Object getChild(int index) {
        return children.elementAt(index);
    }

    /** Nodes other than elements have no name. */
    public String getName() {
        return null;
    }

    /** The text children joined, or null if there is none. */
    public String getText() {
        StringBuffer buf = null;
        for (int i = 0; i < children.size(); i++) {
            Object child = children.elementAt(i);
            if (child instanceof String) {
                if (buf == null)
                    buf = new StringBuffer();
                buf.append((String) child);
            }
        }
        return buf == null ? null : buf.toString();
    }
}
