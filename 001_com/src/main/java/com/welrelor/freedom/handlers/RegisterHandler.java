/*
 * Lets a logged-in connection change its own password through a set iq; get is refused with 405,
 * and other types are logged and dropped. The user name comes from the connection's session, not
 * from the request, so callers can change only their own password.
 */
package com.welrelor.freedom.handlers;

import com.welrelor.freedom.net.ClientConnection;
import com.welrelor.freedom.net.StreamException;
import com.welrelor.freedom.net.XmppEngine;
import com.welrelor.freedom.xml.PacketListener;
import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.LeveledLogger;

public class RegisterHandler implements PacketListener
{
    /**
     * A missing password element gives 400. The empty result iq is sent only when the provider
     * accepts the new password; a false return is reported as 501.
     */
    void changePassword(String username, XmlElement stanza, XmlElement iq) throws Exception
    {
        String newPasswd = stanza.getChild("query").getChildText("password");

        ClientConnection con = stanza.getConnection();

        XmppEngine.getInstance().userRegistry.loadUser(username, con.getDomain() );

        if (newPasswd == null)
            throw new StreamException(400, "You must specify a password");

        if (XmppEngine.getInstance().eventHandler.setPassword(username, con.getDomain(), newPasswd))
            iq.send();
        else
            throw new StreamException(501, "This server does not implement password change from the client");
    }

    public void handle (XmlElement stanza) throws Exception
    {
        if (stanza.getConnection().getState() != 4)
            throw new StreamException(403, "Invalid stream status");

        String type = stanza.getType();

        String username = stanza.getConnection().getUser().getUsername();
        
        XmlElement iq = new XmlElement("iq");
        iq.setId(stanza.getId());
        iq.setConnection(stanza.getConnection());
        iq.setType("result");
        
        if (type.equals("get"))
            throw new StreamException(405, "get type not allowed");
        else if (type.equals("set"))
            changePassword(username, stanza, iq);
        else
            LeveledLogger.getInstance().log(16, "Register dropping " + stanza.toString());
    }
}
