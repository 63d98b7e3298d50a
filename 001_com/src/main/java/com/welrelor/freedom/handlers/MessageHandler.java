/*
 * Routes chat messages from logged-in connections. Each message gets the sender's connection JID
 * as from, then its body passes through the user provider, which may replace it with a license
 * notice, rewrite it or drop the whole message. Room addresses go to the shared chat manager. Any
 * other recipient is looked up among online sessions; if it is absent, the sender gets an error
 * message back and the call ends with a 404.
 */
package com.welrelor.freedom.handlers;

import com.welrelor.freedom.net.Jid;
import com.welrelor.freedom.net.StreamException;
import com.welrelor.freedom.net.UserSession;
import com.welrelor.freedom.net.XmppEngine;
import com.welrelor.freedom.xml.PacketListener;
import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.LeveledLogger;

public class MessageHandler
    implements PacketListener
{
    ChatManager chatManager = ChatManager.getInstance();

    public void handle( XmlElement stanza ) throws Exception
    {
        // Only state 4, which is set after login, is served; stanzas in other states are logged
        // and dropped.
        if (stanza.getConnection().getState() != 4)
        {
            LeveledLogger.getInstance().log(16, "Dropping packet (no auth): " + stanza.toString());
            
            return;
        }

        String to = stanza.getTo();

        // Messages without a recipient, or addressed to the server domain itself, are not
        // delivered.
        if (to == null || to.equalsIgnoreCase(stanza.getConnection().getDomain()))
        {
            LeveledLogger.getInstance().log(16, "Dropping packet: " + stanza.toString());
            
            return;
        }
        
        // The from is overwritten with the connection's JID, so the client's own from is ignored;
        // room routing later finds the sender by this value.
        stanza.setFrom(stanza.getConnection().getJid().toString());

        Jid jidTo = new Jid( to );

        String msgType = stanza.getAttribute("type");

        UserSession user = stanza.getConnection().getUser();

        XmlElement body = stanza.getChild("body");

        String licenseMessage = null;

        /*
            Filter the body
        */
        if (body != null)
        {
            String bodyStr = body.getText();

            if (bodyStr != null && bodyStr.length() > 0)
            {
                // A non-null license message replaces the body, and in that case processMessage is
                // not consulted.
                licenseMessage = XmppEngine.getInstance().getEventHandler().getLicenseMessage(user.getUsername(), user.getDomain(), bodyStr);

                if (licenseMessage != null)
                    body.setText(licenseMessage);
                else
                {
                    String processed = XmppEngine.getInstance().getEventHandler()
                        .processMessage(user.getUsername(), jidTo.getNode(), user.getDomain(), bodyStr);

                    // A null from processMessage drops the message without any reply to the
                    // sender.
                    if (processed == null)
                    {
                        LeveledLogger.getInstance().log(16, "Dropping packet: " + stanza.toString());
                        
                        return;
                    }
                    
                    else if (! processed.equals(bodyStr))
                    {
                        body.setText(processed);
                    }
                }
            }
        }

        /* See if it's a user or a group */
        if ( chatManager.isRoomAddress(stanza) )
            chatManager.routeToOccupant(stanza);
        else
        {
            // A groupchat message to an address that is not a room is refused with 406.
            if (msgType != null && msgType.equals("groupchat"))
                throw new StreamException(406, "Room names must begin with #");

            UserSession dest = XmppEngine.getInstance().userRegistry.findUserByJid(jidTo);

            if (dest == null)
            {
                StringBuffer bf = new StringBuffer();
                bf.append("User '");
                bf.append( jidTo.getNode() );
                bf.append("' not found or not online. Your message will NOT be delivered.");
				
                String err = bf.toString();
				
                XmlElement error = new XmlElement("message");
				
                // The error message echoes the original type (chat when none was given), comes
                // from the unreachable address and keeps the thread, so the client can show it in
                // the same conversation.
                if (msgType == null)
                    msgType = "chat";

				error.setAttribute("type",msgType);
				error.setFrom(to);

                String openThread = stanza.getChildText("thread");
				
				if (openThread != null)
					error.getChildren().add( new XmlElement("thread", openThread) );

				error.getChildren().add( new XmlElement("body", err) );
				
                error.setConnection( stanza.getConnection() );
                
				error.send();
				
                throw new StreamException(404, err);
            }

            /* Deliver message to user. */
            dest.sendStanza(stanza);

            // When the body was replaced, the recipient also gets a headline carrying the license
            // text.
            if (licenseMessage != null)
            {
                XmppEngine.getInstance().sendHeadline(dest.getUsername(), user.getUsername(), user.getDomain(),
                                                      "chat", licenseMessage);
            }            
        }
    }
}
