/*
 * Turns SAX callbacks for one XML stream into Message2 objects and passes them to consumer.put,
 * using depth to tell the root, its direct children and deeper elements apart. The root's start
 * posts a message at once, and the root's end posts a separately built one. Each direct child of
 * the root is built into a parentless tree held in current, which collects nested elements and
 * trimmed text, and is posted when it closes. The callbacks share depth and current, so they must
 * arrive in SAX document order.
 */
package com.welrelor.freedom.attributes;

import com.welrelor.freedom.server.NioConnection;
import com.welrelor.oldutil.SyncQueue;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Config extends UserKey {
    NioConnection context;
    SyncQueue consumer;
    /**
     * Count of open elements: 0 before the root starts, 1 inside the root, 2 inside a direct child
     * of the root.
     */
    int depth;
    /**
     * Innermost open element below the root; null until the first direct child of the root starts.
     */
    Message2 current;
    /**
     * Built once at class load: [1] is the only tag accepted as root, [0] the message of the
     * exception thrown otherwise, and [2] the tag of the message posted when the root closes.
     */
    private static String[] constants = {
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars(""))
    };

    public Config(NioConnection context, SyncQueue consumer) {
        depth = 0;
        this.context = context;
        this.consumer = consumer;
    }

    public void startElement(String key, AttributeList attributes)
            throws SAXException {
        Message2 msg = null;
        // The switch sees depth before the increment, so 0 means this element is the root and 1
        // means a direct child of the root.
        switch (depth++) {
            case 0:
                if (!key.equals(constants[1])) {
                    throw new SAXException(constants[0]);
                }
                // The root message is posted before any of its content is parsed, so the consumer
                // gets it ahead of every child message.
                msg = new Message2(null, key, attributes);
                msg.setContext(context);
                consumer.put(msg);
                return;
            case 1:
                // A direct child starts a new tree with no parent, because the root is not linked
                // to it, so the context is set here for its descendants to inherit.
                current = new Message2(null, key, attributes);
                current.setContext(context);
                if (Message2.breakFlag != 0) {
                    break;
                }
                return;
        }
        // Depth 2 and deeper: the node is appended to current's children and becomes current, so
        // <a><b/></a> under the root makes b a child of a.
        current = new Message2(current, key, attributes);
    }

    public void characters(char chars[], int start, int length)
            throws SAXException {
        // Text inside the root but outside any of its children, and text outside the root, is
        // dropped.
        if (depth <= 1) {
            return;
        }
        // Each chunk is trimmed on its own and blank chunks are skipped, so text split by the
        // parser into "a " and "b" is stored as two strings, "a" and "b".
        String value = (new String(chars, start, length)).trim();
        if (value.length() > 0) {
            current.getChildren().add(value);
        }
    }

    public void endElement(String key) throws SAXException {
        Message2 msg = null;
        int i = Message2.breakFlag;
        // The pre-decrement leaves the depth of the closing element's parent: 0 when the root
        // closes, 1 when a direct child closes, higher for nested elements.
        switch (--depth) {
            case 0:
                // A new message tagged constants[2] is posted, not the root message that was
                // posted at start.
                msg = new Message2(constants[2]);
                msg.setContext(context);
                consumer.put(msg);
                if (i != 0) {
                    break;
                }
                return;
            default:
                // A nested element has closed, so current moves back up to its parent.
                current = current.getParent();
                return;
            case 1:
                break;
        }
        // A direct child has closed and its whole subtree is posted as one message.
        consumer.put(current);
        if (i == 0) {
            return;
        }
        current = current.getParent();
    }

    public void fatalError(SAXParseException exception)
            throws SAXException {
        // Rethrowing the parse error ends parsing and delivers the exception to the caller of
        // parse.
        throw exception;
    }

    static private char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input has its first char XORed with 0x7e; longer input passes
        // through unchanged.
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 0x7e);
        }
        return chars;
    }

    static private String decodeChars(char[] chars) {
        char[] temp = chars;
        // Each char is XORed with a mask picked by its index mod 5, so index 7 uses 7 % 5 = 2 and
        // mask 89; interning makes equal results share one String.
        for (int i = 0, n = temp.length; i < n; i++) {
            char ch = temp[i];
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 96;
                    break;
                case 1:
                    mask = 93;
                    break;
                case 2:
                    mask = 89;
                    break;
                case 3:
                    mask = 57;
                    break;

                default:
                    mask = 126;
                    break;
            }
            temp[i] = (char) (ch ^ mask);
        }
        String s = new String(temp).intern();
        return s;
    }
}
