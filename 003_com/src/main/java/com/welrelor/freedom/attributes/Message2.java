/*
 * Represents one XML element as a mutable tree node: a tag name, an attribute table, an optional
 * key taken from one attribute, and an ordered list of children that mixes text strings and nested
 * Message2 nodes. Parsers build trees with the AttributeList constructor, which links each node to
 * its parent, and readers use findChild, getText and the attribute accessors. A connection is
 * stored on one node and inherited by its descendants through getContext. render and toString
 * serialise the subtree through writeTo into one builder reused per instance, and attachToContext
 * hands the node to its connection's sendPacket.
 */
package com.welrelor.freedom.attributes;

import com.welrelor.freedom.server.Connection2;
import com.welrelor.util.ReusableStringBuilder;
import com.welrelor.util.StringUtils;
import com.welrelor.util.WrappedException2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.AttributeList;

public class Message2 {
    Message2 parent;
    /**
     * Ordered content: String entries hold text, Message2 entries hold child elements, and
     * findChild and getText each select one of the two types.
     */
    LinkedList children;
    /**
     * Set only on nodes that own a connection; other nodes resolve it through their parents.
     */
    Connection2 context;
    String key;
    String tagName;
    /**
     * A Hashtable cannot store a null key or value, so setAttribute turns a null value into a
     * removal.
     */
    Hashtable attributes;
    /**
     * Created by the first render call and reused by later calls on this instance.
     */
    ReusableStringBuilder writer;
    /**
     * Read by loops here and by the parsers; while it is zero, each loop visits every element.
     */
    public static int breakFlag;
    /**
     * [4], [2] and [0] name the primary, secondary and tertiary attributes, [9] the one setExtra
     * writes and [10] the attribute kept as key; the others are fragments writeTo and render put
     * into the output.
     */
    private static String[] constants = {
        decodeChars(prepareChars("")),
        decodeChars(prepareChars("")),
        decodeChars(prepareChars("")),
        decodeChars(prepareChars("")),
        decodeChars(prepareChars("")),
        decodeChars(prepareChars("")),
        decodeChars(prepareChars("")),
        decodeChars(prepareChars("")),
        decodeChars(prepareChars("")),
        decodeChars(prepareChars("")),
        decodeChars(prepareChars(""))
    };

    /**
     * Builds a parentless node with no attributes or children, as Config does for the message
     * posted when the root closes.
     */
    public Message2(String s) {
        children = new LinkedList();
        attributes = new Hashtable();
        setTagName(s);
    }

    /**
     * Same as the one-argument form, then makes text the only child; a null text leaves no
     * children.
     */
    public Message2(String s, String text) {
        children = new LinkedList();
        attributes = new Hashtable();
        setTagName(s);
        setText(text);
    }

    /**
     * The node is appended to the parent's children before its attributes are read, so siblings
     * stay in document order; e.g. with two attributes where the first matches constants[10], key
     * takes the first value and only the second goes into the table.
     */
    public Message2(Message2 parent, String tagName,
                    AttributeList attributeList) {
        int j = breakFlag;
        children = new LinkedList();
        attributes = new Hashtable();
        setTagName(tagName);
        setParent(parent);
        int i = 0;
        while (i < attributeList.getLength()) {
            String key = attributeList.getName(i);
            String value = attributeList.getValue(i);
            // this attribute is kept as the key, not in the attribute table
            if (key.equalsIgnoreCase(constants[10])) {
                setKey(value);
                if (j != 0) {
                    attributes.put(key,
                            value);
                }
            } else {
                attributes.put(key,
                        value);
            }
            i++;
            if (j != 0) {
                break;
            }
        }
    }

    public Message2 getParent() {
        return parent;
    }

    /**
     * Appends this node to the end of the new parent's children; the node is not removed from any
     * earlier parent's list.
     */
    public void setParent(Message2 message2) {
        parent = message2;
        if (message2 != null) {
            message2.children.add(this);
        }
    }

    /**
     * The argument becomes the last child of this node; a null argument is ignored.
     */
    public void attachTo(Message2 message2) {
        if (message2 != null) {
            message2.setParent(this);
        }
    }

    private void addText(String s) {
        if (s != null) {
            children.add(s);
        }
    }

    public LinkedList getChildren() {
        return children;
    }

    /**
     * First element child, skipping any text before it; null if there is none.
     */
    public Message2 firstChild() {
        return findChild(null);
    }

    /**
     * Returns the first element child whose tag equals s exactly, or with s null any element; for
     * children ["hi", <a>, <b>], findChild("b") gives <b> and findChild(null) gives <a>.
     */
    public Message2 findChild(String s) {
        int k = breakFlag;
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (((object instanceof Message2)) &&
                ((s == null) || (((Message2) object).getTagName().equals(s)))) {
                return (Message2) object;
            }
            if (k != 0) {
                break;
            }
        }
        return null;
    }

    /**
     * Null means no matching child exists; a match with no text of its own gives an empty string.
     */
    public String getChildText(String s) {
        Message2 message2 = findChild(s);
        if (message2 == null) {
            return null;
        }
        return message2.getText();
    }

    /**
     * Joins only this node's own text children and trims the result, so [" a", <b>x</b>, "c "]
     * gives "ac"; text inside nested elements is left out.
     */
    public String getText() {
        int l = breakFlag;
        StringBuffer stringbuffer = new StringBuffer();
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof String) {
                stringbuffer.append((String) obj);
            }
            if (l != 0) {
                break;
            }
        }
        return stringbuffer.toString().trim();
    }

    public void setContext(Connection2 connection2) {
        context = connection2;
    }

    /**
     * Walks up the parent chain to the nearest node with a context, and returns null if none has
     * one.
     */
    public Connection2 getContext() {
        if (context != null) {
            return context;
        }
        if (parent != null) {
            return parent.getContext();
        }
        else {
            return null;
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setTagName(String s) {
        tagName = s;
    }

    public String getTagName() {
        return tagName;
    }

    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    /**
     * A null value removes the attribute instead of storing it.
     */
    public void setAttribute(String name, String value) {
        if (value == null) {
            removeAttribute(name);
            if (breakFlag == 0) {
                return;

            }
        }
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void clearAttributes() {
        attributes.clear();
    }

    public String getPrimary() {
        return (String) attributes.get(constants[4]);
    }

    public void setPrimary(String s) {
        setAttribute(constants[4],
            s);
    }

    /**
     * Dereferences getContext directly, so a context must be reachable from this node or an
     * ancestor.
     */
    public String getJid() {
        return getContext().getTarget().toString();
    }

    public void setExtra(String extra) {
        setAttribute(constants[9],
            extra);
    }

    public String getSecondary() {
        return (String) attributes.get(constants[2]);
    }

    public void setSecondary(String secondary) {
        setAttribute(constants[2],
            secondary);
    }

    public String getTertiary() {
        return (String) attributes.get(constants[0]);
    }

    public void setTertiary(String tertiary) {
        setAttribute(constants[0],
            tertiary);
    }

    /**
     * Sends this node through the connection found by getContext, so a context must be reachable.
     */
    public void attachToContext() {
        getContext().sendPacket(this);
    }

    // the primary value, when given, replaces the stored primary attribute
    private void writeTo(ReusableStringBuilder builder, String primary) {
        int breakValue = breakFlag;
        try {
            builder.append("");
            builder.append(tagName);
            // Attributes are written in Hashtable enumeration order, which need not match the
            // order they were added.
            Enumeration enumeration = attributes.keys();
            boolean primaryWritten = false;
            do {
                if (!enumeration.hasMoreElements()) {
                    break;
                }
                String name = (String) enumeration.nextElement();
                // The primary name is matched ignoring case, and primaryWritten lets only the
                // first case variant be written.
                boolean isPrimary = name.equalsIgnoreCase(constants[4]);
                if (!isPrimary || !primaryWritten) {
                    builder.append(" ");
                    builder.append(name);
                    builder.append(constants[8]);
                    // A non-null override replaces the stored value, so a stored primary "a" with
                    // override "b" writes "b".
                    if ((isPrimary) && (primary != null)) {
                        builder.append(StringUtils.cleanText(primary));
                        if (breakValue != 0) {
                            String value = StringUtils.cleanText(
                                    (String) attributes.get(name));
                            builder.append(value);
                        }
                    } else {
                        String value = StringUtils.cleanText(
                                (String) attributes.get(name));
                        builder.append(value);
                    }
                    if (isPrimary) {
                        primaryWritten = true;
                    }
                    builder.append("");
                }
                if (breakValue != 0) {
                    break;
                }
            }
            while (true);
            // With no stored primary attribute, the override is still written, after its own
            // constants[7] prefix and followed by a quote.
            if ((!primaryWritten) && (primary != null)) {
                builder.append(constants[7]);
                String cleaned = StringUtils.cleanText(primary);
                builder.append(cleaned);
                builder.append('\'');
            }
            // The key is written after all table attributes and is not stored in the table.
            if (getKey() != null) {
                builder.append(constants[3]);
                String keyValue = StringUtils.cleanText(getKey());
                builder.append(keyValue);
                builder.append('\'');
            }
            // A node without children ends with the constants[6] fragment and gets no closing tag.
            if (children.size() == 0) {
                builder.append(constants[6]);
                return;
            }
            builder.append("");
            Iterator iter = children.iterator();
            do {
                if (!iter.hasNext()) {
                    break;
                }
                // Text is passed through StringUtils.cleanText and child elements recurse with no
                // override, so the override reaches only the top node.
                Object obj = iter.next();
                if ((obj instanceof String)) {
                    builder.append(StringUtils.cleanText((String) obj));
                    if (breakValue != 0) {
                        ((Message2) obj).writeTo(builder,
                            null);
                    }
                } else {
                    ((Message2) obj).writeTo(builder,
                            null);
                }
                if (breakValue != 0) {
                    break;
                }
            }
            while (true);
            // Closing part: the constants[5] fragment followed by the tag name.
            builder.append(constants[5]);
            builder.append(tagName);
            builder.append("");
            return;
        } catch (Exception exception) {
            // Any failure, including a child that is neither String nor Message2, is rethrown
            // unchecked as WrappedException2.
            throw new WrappedException2(exception);
        }
    }

    public String toString() {
        return render(null);
    }

    /**
     * The parameter is the primary override passed to writeTo, not an attribute table; toString
     * passes null so stored values are written. The builder is reset before reuse and constants[1]
     * follows the element.
     */
    public String render(String attributes) {
        if (writer == null) {
            writer = new ReusableStringBuilder();
            if (breakFlag != 0) {
                writer.reset();
            }
        } else {
            writer.reset();
        }
        writeTo(writer, attributes);
        writer.append(constants[1]);
        return writer.toString();
    }

    /**
     * Removes child elements too, so afterwards the node holds at most this one text.
     */
    public void setText(String s) {
        children.clear();
        addText(s);
    }

    static private char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input has its first char XORed with 32 before decodeChars runs.
        if (chars.length < 2) {
            int mask = 32;
            chars[0] ^= mask;
        }
        return chars;
    }

    static private String decodeChars(char[] chars) {
        char[] temp = chars;
            // Each char is XORed with a mask picked by its index mod 5, so index 3 uses mask 90;
            // the result is interned.
            for (int i = 0, n = temp.length; i < n; i++) {
                char ch = temp[i];
                int mask;
                switch(i % 5) {
                    case 0:
                        mask = 89;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 19;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    default:
                        mask = 32;
                }
                temp[i] = (char) (ch ^ mask);
            }
            String s = new String(temp).intern();
            return s;
    }
}
