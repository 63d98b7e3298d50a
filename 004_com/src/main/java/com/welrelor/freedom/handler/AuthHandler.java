/*
 * Handles a two-step login exchange for a connection in state 3. One request type gets back a form
 * naming the fields the client may fill; the other checks the supplied credentials and, on
 * success, binds the user session to the connection and moves it to state 4. visit reads the
 * request and builds a single reply element that shares the request's connection and quaternary
 * attribute. It then hands that reply to sendLoginPage or authenticateUser. Each of these methods
 * reads PageRegistry.depth on entry and uses it to choose between returning and falling through to
 * later code.
 */
package com.welrelor.freedom.handler;

import com.welrelor.freedom.packet.ElementVisitor;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.freedom.server.Connection2;
import com.welrelor.freedom.server.Jid;
import com.welrelor.freedom.server.ServiceException;
import com.welrelor.freedom.server.UserProvider;
import com.welrelor.freedom.server.UserSession;
import com.welrelor.freedom.server.XmppComponent;
import com.welrelor.util.HexUtil;
import com.welrelor.util.AbstractLogger;

import java.io.StringReader;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class AuthHandler implements ElementVisitor
{
    /**
     * Decoded once at class load by decrypt; every literal the handler needs is read from here by
     * index.
     */
    private static String[] strings = { decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")) };
    
    public void visit(final XmlElement iq) throws Exception {
        // Captured before either branch runs, so an increment made inside sendLoginPage does not
        // change this local; with depth 0 on entry, the method returns after whichever branch
        // matched.
        final int pushed = PageRegistry.depth;
        // Requests on a connection in any other state are refused with 403 before any field is
        // read.
        if (iq.getDocument().getState() != 3) {
            throw new ServiceException(403, AuthHandler.strings[7]);
        }
        final String type = iq.getTertiaryAttr();
        final XmlElement queryElem = iq.findChild(AuthHandler.strings[2]);
        final String userName = queryElem.getChildText(AuthHandler.strings[4]);
        final XmlElement result = new XmlElement(AuthHandler.strings[1]);
        result.setQuaternaryAttr(iq.getQuaternaryAttr());
        result.setDocument(iq.getDocument());
        result.setTertiaryAttr(AuthHandler.strings[3]);
        // With depth nonzero on entry, a matched branch does not return, so control goes on to the
        // next comparison and to the log line.
        if (type.equals(AuthHandler.strings[6])) {
            this.sendLoginPage(userName, result);
            if (pushed == 0) {
                return;
            }
        }
        if (type.equals(AuthHandler.strings[5])) {
            this.authenticateUser(userName, iq, result);
            if (pushed == 0) {
                return;
            }
        }
        AbstractLogger.getInstance().logMessage(16, String.valueOf(new StringBuffer().append(AuthHandler.strings[0]).append(iq.toString())));
    }
    
    /**
     * Only a non-null nickname from either branch leads to binding; every other outcome ends in a
     * ServiceException.
     */
    void authenticateUser(final String userName, final XmlElement iqPacket, final XmlElement reply) throws Exception {
        final int pushed = PageRegistry.depth;
        final XmlElement queryElem = iqPacket.findChild(AuthHandler.strings[2]);
        final String resource = queryElem.getChildText(AuthHandler.strings[11]);
        final Connection2 connection = iqPacket.getDocument();
        final XmppComponent ejabberd = XmppComponent.getInstance();
        // The session is looked up by user name and the connection's resource before the resource
        // child is checked, so this lookup also runs for requests later rejected with 400.
        final UserSession user = ejabberd.contacts.lookupSession(userName, connection.getResource());
        if (resource == null) {
            throw new ServiceException(400, AuthHandler.strings[17]);
        }
        final String domain = user.getDomain();
        String nick = null;
        final UserProvider userDB = XmppComponent.getInstance().host;
        final String digest = queryElem.getChildText(AuthHandler.strings[9]);
        // With no digest child, the supplied password goes straight to the provider, whose null
        // result leaves nick unset.
        if (digest == null) {
            final String password = queryElem.getChildText(AuthHandler.strings[8]);
            if (password == null) {
                throw new ServiceException(401, AuthHandler.strings[14]);
            }
            nick = userDB.authenticate(userName, password, domain);
        }
        else {
            // The digest branch needs the stored password to rebuild the hash, so an account
            // without one gets 401 here.
            final String password = userDB.getPassword(userName, domain);
            if (password == null) {
                throw new ServiceException(401, AuthHandler.strings[16]);
            }
            // the client's digest is SHA-1 over the connection's user name followed by the password
            final byte[] bytes = new StringBuffer().append(reply.getDocument().getUserName()).append(password).toString().getBytes(AuthHandler.strings[15]);
            final SHA1Digest md = new SHA1Digest();
            md.update(bytes, 0, bytes.length);
            final byte[] built = new byte[md.getDigestSize()];
            md.doFinal(built, 0);
            // The client's hex text is parsed to bytes and compared with the 20-byte SHA-1 result;
            // a mismatch leaves nick null and reaches the 401 below.
            if (HexUtil.arraysEqual(built, HexUtil.parseHex(new StringReader(digest)))) {
                nick = userDB.authenticate(userName, password, domain);
            }
        }
        if (nick != null) {
            user.setNickname(nick);
            connection.setUserKey(new Jid(user.getUsername(), domain, resource));
            connection.bindUser(user);
            // Once the state is 4, visit's state-3 check refuses any further login request on this
            // connection with 403.
            connection.setState(4);
            connection.setUserKey(new Jid(user.getUsername(), domain, resource));
            connection.send(reply);
            // With depth nonzero, the logger level is raised by one and execution continues to the
            // throw below.
            if (pushed == 0) {
                return;
            }
            int level = AbstractLogger.level;
            ++level;
            AbstractLogger.level = level;
        }
        throw new ServiceException(401, String.valueOf(new StringBuffer().append(AuthHandler.strings[13]).append(user.getUsername()).append('@').append(domain)));
    }
    
    /**
     * Fills the reply that visit built with a query element whose children name the fields the
     * client may send, then registers that reply.
     */
    void sendLoginPage(final String userName, final XmlElement iq) throws Exception {
        final int pushed = PageRegistry.depth;
        final String domain = iq.getDocument().getResource();
        final XmlElement queryElem = new XmlElement(AuthHandler.strings[2]);
        queryElem.setAttribute(AuthHandler.strings[10], AuthHandler.strings[12]);
        queryElem.setParent(iq);
        new XmlElement(AuthHandler.strings[4], userName).setParent(queryElem);
        new XmlElement(AuthHandler.strings[11]).setParent(queryElem);
        final UserProvider userDB = XmppComponent.getInstance().host;
        // The digest field is offered only when the account exists and has a stored password,
        // which is the same condition authenticateUser's digest branch needs.
        if (userDB.isExistingUsername(userName, domain) && userDB.getPassword(userName, domain) != null) {
            new XmlElement(AuthHandler.strings[9]).setParent(queryElem);
        }
        new XmlElement(AuthHandler.strings[8]).setParent(queryElem);
        iq.register();
        // When the logger level is nonzero, depth is set one above its value at entry; this
        // affects later readers of depth, not the copy visit already holds.
        if (AbstractLogger.level != 0) {
            PageRegistry.depth = pushed + 1;
        }
    }
    
    private static char[] toChars(String s) {
        char[] c = null;
        c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= '\u001e';
        }
        return c;
    }
    
    /**
     * XORs each char in place with one of five keys chosen by index modulo 5; for index 7, 7 % 5 =
     * 2 picks 'S'. The array passed in is modified, not copied.
     */
    private static String decrypt(char[] c) {
        int len = c.length;
        for (int i = 0; len > i; ++i) {
            switch (i % 5) {
                case 0: {
                    final char[] array = c;
                    final int n = i;
                    array[n] ^= 'Q';
                    break;
                }
                case 1: {
                    final char[] array2 = c;
                    final int n2 = i;
                    array2[n2] ^= ')';
                    break;
                }
                case 2: {
                    final char[] array3 = c;
                    final int n3 = i;
                    array3[n3] ^= 'S';
                    break;
                }
                case 3: {
                    final char[] array4 = c;
                    final int n4 = i;
                    array4[n4] ^= '@';
                    break;
                }
                default: {
                    final char[] array5 = c;
                    final int n5 = i;
                    array5[n5] ^= '\u001e';
                    break;
                }
            }
        }
        // Interning makes equal decoded strings share one instance.
        return new String(c).intern();
    }
}
