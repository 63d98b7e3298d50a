/*
 * Dispatches an element by the state of its connection. States 2 and 3 are refused with 401. In
 * state 4 the element goes to the messenger of the session found by the connection's user key. Any
 * other state leaves the switch and does nothing. In state 4, a page request is first passed to
 * PageRegistry.savePage, and when depth is zero the element stops there.
 */
package com.welrelor.freedom.handler;

import com.welrelor.freedom.server.Connection2;
import com.welrelor.freedom.server.ServiceException;
import com.welrelor.freedom.server.XmppComponent;
import com.welrelor.freedom.packet.ElementVisitor;
import com.welrelor.freedom.packet.XmlElement;

public class ForwardHandler implements ElementVisitor {
    /**
     * Holds whatever PageRegistry.getInstance returns when this handler is built.
     */
    PageRegistry guard = PageRegistry.getInstance();
    private static String errorMessage = xorString(xorChars(
            ""));

    public void visit(XmlElement xe) throws ServiceException {
        Connection2 con = xe.getDocument();
        switch (con.getState()) {
            case 2:
            case 3:
                // States 2 and 3 share this refusal by falling through from case 2.
                throw new ServiceException(401, errorMessage);
            case 4:
                if (guard.isPageRequest(xe)) {
                    guard.savePage(xe);
                    // The depth is read here on each call, not cached.
                    if (PageRegistry.depth == 0) {
                        return;
                    }
                }

                // The connection's user is passed as the sender, and the target messenger is found
                // through this connection's user key.
                XmppComponent.getInstance().contacts.findSession(
                        con.getUserKey()).getMessenger().deliver(con.getUser(), xe);
                break;
        }
    }

    private static char[] xorChars(String string) {
        char[] cast = string.toCharArray();
        if (cast.length < 2) {
            // Only a one-character string is XORed with 31.
            cast[0] ^= 31;
        }
        return cast;
    }

    /**
     * XORs each char in place with a key chosen by its position mod 5.
     */
    private static String xorString(char[] uncast) {
        char[] xored = uncast;
        for (int i = 0, len = uncast.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    xored[i] = (char) (uncast[i] ^ 'G');
                    break;
                case 1:
                    xored[i] = (char) (uncast[i] ^ '2');
                    break;
                case 2:
                    xored[i] = (char) (uncast[i] ^ '%');
                    break;
                case 3:
                    xored[i] = (char) (uncast[i] ^ 'f');
                    break;
                default:
                    xored[i] = (char) (uncast[i] ^ 31);
            }
        }
        return new String(xored).intern();
    }
}
