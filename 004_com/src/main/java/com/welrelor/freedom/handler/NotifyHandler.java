/*
 * When enabled, answers each incoming message with a new element on the same connection. That
 * element wraps the original message together with a query holding one item, and is then
 * registered.
 */
package com.welrelor.freedom.handler;

import com.welrelor.freedom.packet.ElementVisitor;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.freedom.server.ServiceException;

public class NotifyHandler implements ElementVisitor
{
    /**
     * Static and false by default, so visit does nothing until some other code sets it.
     */
    public static boolean enabled;
    private static String[] strings = { decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")) };
    
    public void visit(final XmlElement message) throws ServiceException {
        // When the flag is off, nothing is built and nothing is registered.
        if (NotifyHandler.enabled) {
            final XmlElement response = new XmlElement(NotifyHandler.strings[0]);
            response.setDocument(message.getDocument());
            response.setTertiaryAttr(NotifyHandler.strings[2]);
            // The incoming message itself is added as a child, so the response carries it.
            response.addChild(message);
            // The query's element name is the same string used above as the response's tertiary
            // attribute.
            final XmlElement query = new XmlElement(NotifyHandler.strings[2]);
            query.setAttribute(NotifyHandler.strings[5], NotifyHandler.strings[3]);
            // The item gets its attribute value and one empty child before being nested in the
            // query.
            final XmlElement item = new XmlElement(NotifyHandler.strings[1]);
            item.setAttrValue(NotifyHandler.strings[6]);
            item.addChild(new XmlElement(NotifyHandler.strings[4]));
            query.addChild(item);
            response.addChild(query);
            response.register();
        }
    }
    
    /**
     * For a one-char literal, the first char is XORed with 'x' here and with 'j' in decrypt.
     */
    private static char[] toChars(String s) {
        char[] c = null;
        c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 'x';
        }
        return c;
    }
    
    /**
     * Keys cycle by index modulo 5; for example, index 8 gives 8 % 5 = 3 and uses ' '.
     */
    private static String decrypt(char[] c) {
        int len = c.length;
        for (int i = 0; len > i; ++i) {
            switch (i % 5) {
                case 0: {
                    final char[] array = c;
                    final int n = i;
                    array[n] ^= 'j';
                    break;
                }
                case 1: {
                    final char[] array2 = c;
                    final int n2 = i;
                    array2[n2] ^= '^';
                    break;
                }
                case 2: {
                    final char[] array3 = c;
                    final int n3 = i;
                    array3[n3] ^= '\u0014';
                    break;
                }
                case 3: {
                    final char[] array4 = c;
                    final int n4 = i;
                    array4[n4] ^= ' ';
                    break;
                }
                default: {
                    final char[] array5 = c;
                    final int n5 = i;
                    array5[n5] ^= 'x';
                    break;
                }
            }
        }
        return new String(c).intern();
    }
}
