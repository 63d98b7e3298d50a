/*
 * Runs the legacy iq:auth login for a connection whose stream is open but not yet logged in (state
 * 3). A get request is answered with the form of fields the client may fill, and the digest field
 * is offered only when a stored password can be retrieved. A set request checks either a plain
 * password or a SHA-1 digest through the engine's user provider. On success the session is
 * attached to the connection, its JID is set and its state moves to 4, which the message,
 * presence, roster and storage handlers require.
 */
package com.welrelor.freedom.handlers;

import com.welrelor.freedom.net.ClientConnection;
import com.welrelor.freedom.net.Jid;
import com.welrelor.freedom.net.StreamException;
import com.welrelor.freedom.net.UserProvider;
import com.welrelor.freedom.net.UserSession;
import com.welrelor.freedom.net.XmppEngine;
import com.welrelor.freedom.xml.PacketListener;
import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.HexUtils;
import com.welrelor.util.LeveledLogger;

import java.io.StringReader;

public class AuthHandler implements PacketListener
{
    /**
     * Fills the prepared result iq with the auth query and sends it; the empty resource, digest
     * and password elements tell the client which fields it may fill.
     */
    void sendAuthForm( String username, XmlElement iq) throws Exception
    {
        String domain = iq.getConnection().getDomain();

        XmlElement authQuery = new XmlElement("query");
        authQuery.setAttribute("xmlns", "jabber:iq:auth");
        authQuery.setParent(iq);
        
        new XmlElement("username", username).setParent(authQuery);
        new XmlElement("resource").setParent(authQuery);

        UserProvider handler = XmppEngine.getInstance().eventHandler;

        // Digest is offered only if the provider can hand back the stored password, because the
        // server needs that password to recompute the client's hash.
        if (handler.isExistingUsername(username, domain) && handler.getPassword(username, domain) != null)
        {
            new XmlElement("digest").setParent(authQuery);
        }

        new XmlElement("password").setParent(authQuery);
        
        iq.send();
    }

    void authenticate( String username, XmlElement stanza, XmlElement iq ) throws Exception
    {
        XmlElement query = stanza.getChild("query");

        String resource  = query.getChildText("resource");

        ClientConnection con = stanza.getConnection();

        UserSession userSession = XmppEngine.getInstance().userRegistry.loadUser(username, con.getDomain());
        
        // A bind resource is mandatory; without it the login is rejected with 400 before any
        // password is looked at.
        if (resource == null)
            throw new StreamException(400, "You must specify a resource");

        String domain = userSession.getDomain();
        String authToken = null;

        UserProvider handler = XmppEngine.getInstance().eventHandler;
        String digest = query.getChildText("digest");

        // The plain password is used only when no digest element is present; if a client sends
        // both, the digest path is taken.
        if (digest == null)
        {
            String plainText = query.getChildText("password");

            if (plainText == null)
            {
                throw new StreamException(401, "Could not find a suitable authentication token. Try 'digest' or 'password'.");
            }

            // A null token from the provider means the password was refused, which leads to the
            // 401 below.
            authToken = handler.authenticate(username, plainText, domain);
        }
        else
        {
            String preDigest = handler.getPassword(username, domain);

            if (preDigest == null)
            {
                throw new StreamException(401, "'digest' authentication is disabled on this server. Try 'password'.");
            }

            // digest = hash of the stream id followed by the password
            String preToken = iq.getConnection().getResource() + preDigest;
            // The connection's resource holds the stream id sent in the stream header. So for id
            // "ab12" and password "pw", the client must send the hex SHA-1 of the UTF-8 bytes of
            // "ab12pw".
            byte[] preToken_b = preToken.getBytes("UTF-8");

            org.bouncycastle.crypto.digests.SHA1Digest digester = new org.bouncycastle.crypto.digests.SHA1Digest();
            digester.update(preToken_b, 0, preToken_b.length);
            byte[] shaSum = new byte[digester.getDigestSize()];
            digester.doFinal(shaSum, 0);

            // The client's hex text is parsed to bytes and compared with the computed sum; on
            // mismatch the token stays null and the login fails with 401.
            byte[] inDigest = HexUtils.parseHex(new StringReader(digest));

            if (HexUtils.arraysEqual(shaSum, inDigest))
                authToken = handler.authenticate(username, preDigest, domain);
        }

        if (authToken != null)
        {
            // The session resource is overwritten with the provider's token; the chat manager
            // later reads this value as the occupant's name in rooms.
            userSession.setResource(authToken);

            con.setJid(new Jid(userSession.getUsername(), domain, resource));

            con.attachUser( userSession );

            // State 4 marks the connection as logged in for the other handlers.
            con.setState(4);

            con.setJid(new Jid(userSession.getUsername(), domain, resource));

            con.sendStanza(iq);
        }
        else
            throw new StreamException(401, "Invalid password for " + userSession.getUsername() + '@' + domain );
    }

    /**
     * Only connections in state 3 may use this. The reply iq reuses the request id so the client
     * can match the answer to its request.
     */
    public void handle (XmlElement stanza) throws Exception
    {
        if (stanza.getConnection().getState() != 3)
            throw new StreamException(403, "Invalid stream status");

        String type = stanza.getType();

        String username   = stanza.getChild("query").getChildText("username");

        XmlElement iq = new XmlElement("iq");
        iq.setId(stanza.getId());
        iq.setConnection(stanza.getConnection());
        iq.setType("result");

        if (type.equals("get"))
            sendAuthForm(username, iq);
        else if (type.equals("set"))
            authenticate(username, stanza, iq);
        else
            LeveledLogger.getInstance().log(16, "Auth dropping " + stanza.toString());
    }
}
