/*
 * Parses one XML stream into Message2 objects for a StreamConnection and passes them to
 * consumer.put, using depth to tell the root, its direct children and deeper elements apart. The
 * root's start posts a message at once, and the root's end posts a separately built one. Each
 * direct child of the root becomes a parentless tree held in current, collecting nested elements
 * and trimmed text, and is posted when it closes. depth and current are shared across callbacks,
 * so events must come in document order.
 */
package com.welrelor.freedom.attributes;

import com.welrelor.freedom.server.StreamConnection;
import com.welrelor.oldutil.SyncQueue;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class StreamDispatcher extends XmlStreamHandler {
    StreamConnection context;
    SyncQueue consumer;
    /**
     * Count of open elements: 0 before the root, 1 inside it, 2 inside one of its direct children.
     */
    int depth = 0;
    Message2 current;
    /**
     * Built at class load: [1] is the required root tag, [0] the message of the exception for any
     * other root, [2] the tag of the message posted when the root closes.
     */
    private static String[] constants =
            {decodeChars(prepareChars("")),
                    decodeChars(prepareChars("")),
                    decodeChars(prepareChars(""))};

    public StreamDispatcher(StreamConnection context, SyncQueue consumer) {
        super();
        this.context = context;
        this.consumer = consumer;
    }

    public void startElement(String string, AttributeList attributeList)
            throws SAXException {
        Message2 message = null;
        // The switch sees depth before the increment, so 0 means the root and 1 means a direct
        // child of the root.
        switch (depth++) {
            case 0:
                if (!string.equals(constants[1])) {
                    throw new SAXException(constants[0]);
                }
                else {
                    // Posted at once, ahead of any child message, with the stream's connection as
                    // context.
                    message = new Message2(null,
                            string,
                            attributeList);
                    message.setContext(context);
                    consumer.put(message);
                    return;
                }
            case 1:
                // A direct child starts a new tree with no parent and carries the context for its
                // descendants.
                current = new Message2(null,
                        string,
                        attributeList);
                current.setContext(context);
                if (Message2.breakFlag == 0) {
                    return;
                }
        }
        // Deeper elements are appended to current's children and become current.
        current = new Message2(current,
                string,
                attributeList);
    }

    public void characters(char[] chars, int i, int j) throws SAXException {
        // Text inside the root but outside any child, or outside the root, is ignored.
        if (depth <= 1) {
            return;
        }
        // Each chunk is trimmed separately and blank chunks are skipped.
        String s = new String(chars, i, j).trim();
        if (s.length() > 0) {
            current.getChildren().add(s);
        }
    }

    public void endElement(String string) throws SAXException {
        Message2 message = null;
        int flag = Message2.breakFlag;
        // After the pre-decrement, 0 means the root closed, 1 means a direct child closed and
        // higher values a nested element.
        switch (--depth) {
            case 0:
                // A new message tagged constants[2] is posted, not the root message posted at
                // start.
                message = new Message2(constants[2]);
                message.setContext(context);
                consumer.put(message);
                if (flag == 0) {
                    return;
                }
            case 1:
                // The finished direct child is posted with its whole subtree.
                consumer.put(current);
                if (flag == 0) {
                    return;
                }
                break;
            default:
                // A nested element closed, so current moves up to its parent.
                current = current.getParent();
                return;
        }
        current = current.getParent();
    }

    public void fatalError(SAXParseException parseexcep) throws SAXException {
        // Rethrowing ends parsing and delivers the error to the caller of parse.
        throw parseexcep;
    }

    static private char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input has its first char XORed with 90.
        if (chars.length < 2) {
            int mask = 90;
            chars[0] ^= mask;
        }
        return chars;
    }

    static private String decodeChars(char[] chars) {
        char[] temp = chars;
        // Each char is XORed with a mask picked by its index mod 5, so index 4 uses mask 90; the
        // result is interned.
        for (int i = 0, n = temp.length; i < n; i++) {
            char ch = temp[i];
            int mask;
            switch(i % 5) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 54;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 36;
                    break;
                default:
                    mask = 90;
            }
            temp[i] = (char) (ch ^ mask);
        }
        String s = new String(temp).intern();
        return s;
    }
}
