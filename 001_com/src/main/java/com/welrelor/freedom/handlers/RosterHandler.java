/*
 * Handles roster iqs for logged-in connections. A set goes to the session's presence handler. A
 * get is answered by turning the request stanza itself into the result, with the freshly built
 * roster as its only child. The user's presence is broadcast only after the roster has been sent.
 */
package com.welrelor.freedom.handlers;

import com.welrelor.freedom.net.StreamException;
import com.welrelor.freedom.net.UserSession;
import com.welrelor.freedom.xml.PacketListener;
import com.welrelor.freedom.xml.XmlElement;

public class RosterHandler implements PacketListener
{
    public void handle (XmlElement stanza) throws StreamException
    {
        // To and from are cleared before the state check, so a reused stanza carries neither.
        stanza.setTo(null);
        stanza.setFrom(null);

        if (stanza.getConnection().getState() != 4)
            throw new StreamException(401, "You must be authenticated to send roster update");
        
        UserSession user = stanza.getConnection().getUser();
        
        if (stanza.getType().equals("set"))
        {
            user.getPresenceHandler().applySet(stanza);
        }
        else if (stanza.getType().equals("get"))
        {
            stanza.setType("result");

            stanza.getChildren().clear();
            user.getPresenceHandler().buildRoster(user.getUsername(), stanza.getConnection().getDomain()).setParent(stanza);
            
            stanza.send();
            
            user.getPresenceHandler().broadcastPresence(stanza.getConnection());
        }
        else
            throw new StreamException(400, "What kind of IQ is this?");
    }
}
