/*
 * Dispatches presence by connection state. States 2 and 3, before login, are refused with 401. In
 * state 4, room addresses go to the shared chat manager and all others go to the sender's own
 * session presence handler; presence in any other state is ignored.
 */
package com.welrelor.freedom.handlers;

import com.welrelor.freedom.net.StreamException;
import com.welrelor.freedom.net.UserSession;
import com.welrelor.freedom.net.XmppEngine;
import com.welrelor.freedom.xml.PacketListener;
import com.welrelor.freedom.xml.XmlElement;

public class PresenceHandler implements PacketListener
{
    ChatManager chatManager = ChatManager.getInstance();

    public void handle (XmlElement stanza) throws StreamException
    {
        int streamState = stanza.getConnection().getState();
        
        if (streamState == 2 || streamState == 3)
            throw new StreamException(401, "You must be authenticated to send presence");
        else if (streamState == 4)
        {
            if ( chatManager.isRoomAddress(stanza) )
                chatManager.handlePresence(stanza);
            else
            {
                UserSession user = XmppEngine.getInstance().userRegistry.findUserByJid( stanza.getConnection().getJid() );

                user.getPresenceHandler().handlePresence(stanza);
            }
        }
    }
}
