/*
 * Ends a session on request. visit creates a NamedDocumentRef for the request's connection with a
 * fixed path string, then closes that connection.
 */
package com.welrelor.freedom.handler;

import com.welrelor.freedom.packet.ElementVisitor;
import com.welrelor.freedom.packet.NamedDocumentRef;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.freedom.server.Connection2;

public class LogoutHandler implements ElementVisitor
{
    /**
     * Decoded once at class load with this class's own five-key XOR.
     */
    private static String path = decrypt(toChars(""));
    
    public void visit(final XmlElement iq) {
        final Connection2 connection = iq.getDocument();
        // The new object is not kept; only its constructor runs here.
        new NamedDocumentRef(connection, LogoutHandler.path);
        try {
            // Any Throwable from closing is swallowed, so visit never reports a failure to its
            // caller.
            connection.close2();
        }
        catch (Throwable t) {}
    }
    
    /**
     * For a one-char literal, the first char is XORed with '`' here and with 'y' in decrypt.
     */
    private static char[] toChars(String s) {
        char[] c = null;
        c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= '`';
        }
        return c;
    }
    
    private static String decrypt(char[] c) {
        int len = c.length;
        for (int i = 0; len > i; ++i) {
            switch (i % 5) {
                case 0: {
                    final char[] array = c;
                    final int n = i;
                    array[n] ^= 'y';
                    break;
                }
                case 1: {
                    final char[] array2 = c;
                    final int n2 = i;
                    array2[n2] ^= '\u0016';
                    break;
                }
                case 2: {
                    final char[] array3 = c;
                    final int n3 = i;
                    array3[n3] ^= 'k';
                    break;
                }
                case 3: {
                    final char[] array4 = c;
                    final int n4 = i;
                    array4[n4] ^= 'z';
                    break;
                }
                default: {
                    final char[] array5 = c;
                    final int n5 = i;
                    array5[n5] ^= '`';
                    break;
                }
            }
        }
        return new String(c).intern();
    }
}
