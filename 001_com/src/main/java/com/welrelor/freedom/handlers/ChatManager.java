/*
 * Keeps all multi-user chat rooms in one shared instance, keyed by "node@domain"; a room is
 * created on the first presence sent to a '#' address. Presence joins, updates or removes
 * occupants, and each change is fanned out to every occupant. Messages to a room address are
 * rewritten to come from the room and are either broadcast or sent to one occupant picked by name.
 * Each room keeps four maps in step: connection JID to name, name to connection JID, lowercased
 * name to name, and connection JID to last presence. Joins fill all four and leaves clear all
 * four, and a room is dropped once it has no occupants.
 */
package com.welrelor.freedom.handlers;

import com.welrelor.freedom.net.Jid;
import com.welrelor.freedom.net.StreamException;
import com.welrelor.freedom.net.UserSession;
import com.welrelor.freedom.net.XmppEngine;
import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.LeveledLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class ChatManager
{
    /**
     * Rooms by "node@domain" string. Hashtable methods are synchronized, so each single get or put
     * is atomic.
     */
    Hashtable rooms = new Hashtable();

    /**
     * Returns the room for node@domain, creating and registering an empty one on first use, so
     * this never returns null.
     */
    ChatRoom getOrCreateGroup(String node, String domain)
    {
        String jid = new StringBuffer().append(node).append("@").append(domain).toString();
            
        ChatRoom group = (ChatRoom)rooms.get(jid);

        if (group == null)
        {
            group = new ChatRoom(this, jid);

            rooms.put(jid, group);
        }

        return group;
    }

    /**
     * Sends the same element to each occupant, rewriting its "to" to that occupant's connection
     * JID before each send. A StreamException for one recipient is logged and the loop goes on to
     * the rest.
     */
    void broadcastPacket(ChatRoom room, XmlElement packet)
    {
        Enumeration users = room.nickToJid.keys();

        while (users.hasMoreElements())
        {
            try
            {
                String receiverJid = (String)users.nextElement();

                Jid recipentJid = new Jid(receiverJid);

                UserSession user = XmppEngine.getInstance().userRegistry.findUserByJid(recipentJid);

                packet.setAttribute("to", receiverJid);

                user.sendStanza(packet);
            }
            catch (StreamException x)
            {
                LeveledLogger.getInstance().log(16, x);
            }
        }
    }

    /**
     * Wraps text in a groupchat message from the bare room JID and broadcasts it; used for the
     * join and leave notices.
     */
    void broadcastMessage(ChatRoom room, String message)
    {
        XmlElement msg = new XmlElement("message");
        msg.setFrom( room.getRoomJid() );
        msg.setType("groupchat");
        new XmlElement("body", message).setParent(msg);

        broadcastPacket(room, msg);
    }

    /**
     * The resource argument is a connection JID key of nickToJid; unknown keys are ignored. A
     * given presence is broadcast first, while the leaver is still an occupant, so the leaver
     * receives it too.
     */
    private void removeOccupant(ChatRoom room, String resource, XmlElement presence)
    {
        String occupantJid = (String)room.nickToJid.get( resource );

        if (occupantJid == null)
            return;
        
        if (presence != null)
            updatePresence(room, presence, false);

        room.nickToJid.remove( resource );
        room.presencesByNick.remove( resource );
        room.jidToNick.remove( occupantJid );
        // lowercaseNicks is keyed by the lowercased name, so removing by the lowercased
        // occupantJid (which holds the name) matches the entry that addOccupant made.
        room.lowercaseNicks.remove( occupantJid.toLowerCase() );

        LeveledLogger.getInstance().log(16, "ChatMan: removed user " + occupantJid + " from " + room.roomJid);

        // The last leaver deletes the room; otherwise the remaining occupants get a "has left"
        // notice.
        if (room.nickToJid.size() == 0)
        {
            rooms.remove(room.getRoomJid());

            LeveledLogger.getInstance().log(16, "ChatMan: removed group " + room.roomJid);
        }
        else
        {
            String msg = occupantJid + " has left";
            broadcastMessage(room, msg);
        }
    }

    /**
     * Maps the leaver's name to its connection JID through jidToNick, then removes it with the
     * given presence. Unknown rooms or names are ignored.
     */
    public void leaveRoom(String to, String resourceJid, XmlElement presence)
    {
        ChatRoom chatRoom  = (ChatRoom)rooms.get(to);

        if (chatRoom != null)
        {
            String jid = (String)chatRoom.jidToNick.get( resourceJid );
        
            if (jid != null)
            {
                removeOccupant( chatRoom , jid , presence );
            }
        }
    }

    /**
     * Stamps the presence as coming from room/name, broadcasts it and stores it as this
     * connection's latest presence so that later joiners receive it.
     */
    void updatePresence( ChatRoom room , XmlElement presence, boolean fromOccupant)
    {
        String resourceJid = presence.getConnectionJid();

        StringBuffer sFrom = new StringBuffer();
        sFrom.append( room.getRoomJid() );
        sFrom.append("/");
        sFrom.append ( (String)room.nickToJid.get( resourceJid ) );

        /* Broadcast packet to all room participants */
        presence.setFrom( sFrom.toString() );

        broadcastPacket( room , presence );

        room.presencesByNick.put( resourceJid , presence );

        if (presence.getType() == null)
            return;

        // Only an explicit unavailable from the occupant itself removes it. removeOccupant gets
        // null here so it does not call back into this method and broadcast the same presence a
        // second time.
        if (fromOccupant && presence.getAttribute("type").equals("unavailable"))
        {
            removeOccupant( room , resourceJid , null);
        }
    }

    /**
     * The lookup maps are filled before updatePresence, because that method reads nickToJid to
     * build the from address and broadcastPacket walks it. As a result the joiner also gets its
     * own presence back.
     */
    void addOccupant( ChatRoom room , String to , XmlElement presence) throws StreamException
    {
        Jid ownerJid = new Jid( presence.getTo() );

        String resourceString = presence.getConnectionJid();

        String userJid = getUserName( presence );

        room.nickToJid.put( resourceString , userJid );
        room.jidToNick.put( userJid , resourceString );

        room.lowercaseNicks.put( userJid.toLowerCase() , userJid );

        presence.getConnection().addSubscription(to , userJid );

        LeveledLogger.getInstance().log(16, "ChatMan: added user " + userJid + " to group " + room.roomJid);

        updatePresence( room , presence , true );

        // send the presences of the other occupants to the new one
        Iterator iPresences = room.presencesByNick.values().iterator();
        // Replays each stored presence except the joiner's own to the joiner. The stored element
        // itself is retargeted and resent, and a failure on one is logged without stopping the
        // loop.
        while (iPresences.hasNext())
        {
 			try 
 			{
				XmlElement put = (XmlElement)iPresences.next();
				if (put.getConnectionJid().equals(resourceString))
					continue;

				put.setTo( resourceString );
				put.setConnection( presence.getConnection());
				put.send();
			}
			catch (Throwable x)
			{
				LeveledLogger.getInstance().log(0, x);
			}
        }

        String msg = userJid + " has entered in the room";
        broadcastMessage (room, msg);
    }

    /**
     * The occupant name is the resource stored on the connection's user session, which the login
     * step sets to the provider's auth token.
     */
    private String getUserName( XmlElement presence ) throws StreamException
    {
        return presence.getConnection().getUser().getResource();
    }

    private String getResource( Jid jid ) throws StreamException
    {
        return jid.getResource();
    }

    private String getResourceOf( String userJidStr ) throws StreamException
    {
        return getResource( new Jid(userJidStr) );
    }

    /**
     * Routes a message addressed to a room. The sender must be an occupant, found by the message's
     * from (the connection JID set by the message handler); if it is not an occupant, the message
     * is silently dropped.
     */
    public void routeToOccupant( XmlElement packet ) throws StreamException
    {
        Jid toJid = new Jid( packet.getTo() );

        String roomName = toJid.getNode();

        // The room key is rebuilt from the address node and the sender's connection domain, so the
        // domain part of the to address is not consulted.
        ChatRoom room = (ChatRoom)rooms.get( roomName + "@" + packet.getConnection().getDomain() );

        if ( room == null )
            throw new StreamException(404, "Group '" + roomName + "' not found");

        String fromNick = (String)room.nickToJid.get( packet.getAttribute("from") );

        if ( fromNick == null )
            return;

        packet.setFrom ( room.getRoomJid() + "/" + fromNick );

        // A bare room address goes to every occupant; room/name goes to the one occupant with that
        // name.
        if (toJid.getResource() == null)
            broadcastPacket( room , packet );
        else
        {
            String nick = getResource( toJid );

            String occupantResource = (String)room.jidToNick.get( nick );

            // The exact name lookup failed, so the name is retried ignoring case. For "/BOB" with
            // an occupant named "bob", "bob" maps back to "bob" and from there to its connection
            // JID.
            if (occupantResource == null)
            {
                String lowerNick = nick.toLowerCase();

                String userJidStr = (String)room.lowercaseNicks.get( lowerNick );

                if (userJidStr == null)
                    throw new StreamException(404, "User with nickname " + nick + " not found in the room", true);

                occupantResource = (String)room.jidToNick.get( userJidStr );

                if (occupantResource == null)
                    throw new StreamException(404, "User with nickname " + userJidStr + " not found in the room", true);
            }

            Jid userJid = new Jid(occupantResource);

            UserSession user = XmppEngine.getInstance().userRegistry.findUserByJid( userJid );

            user.sendStanza(packet);
        }
    }

    /**
     * Handles presence sent to a room address and ignores anything else. The room is fetched or
     * created first, then the sender joins, updates its presence or is refused.
     */
    public void handlePresence( XmlElement packet ) throws StreamException
    {
        Jid toJid = new Jid( packet.getTo() );

        if (isRoomAddress(packet))
        {
            String roomName = toJid.getNode();

            ChatRoom room = getOrCreateGroup( roomName , packet.getConnection().getDomain());

            String userJid = getUserName( packet );

            /* If a nick was not supplied, ignore the packet */
            if ( userJid == null )
                return;

            LeveledLogger.getInstance().log(16, "ChatMan: handling presence for " + userJid + " in " + room.roomJid);

            if ( room.jidToNick.containsKey( userJid ) )
            {
                String nick = (String)room.jidToNick.get( userJid );

                // The same name from another connection is a conflict (409); from the same
                // connection it is a presence update, possibly a leave.
                if ( nick.equals( packet.getConnectionJid() ) )
                    updatePresence(room, packet , true);
                else
                {
                    throw new StreamException(409, "You are already partecipating to the chat");
                }
            }
            else if ( !"unavailable".equals( packet.getAttribute("type") ) )
                addOccupant( room , roomName + '@' + packet.getConnection().getDomain() , packet );
            else if ( room.nickToJid.size() == 0 )
                rooms.remove( room.getRoomJid() );
        }
    }

    /**
     * A room address has a node that begins with '#' and holds no '@'. For example "#lobby@host"
     * gives node "#lobby", which qualifies, while "alice@host" does not.
     */
    public boolean isRoomAddress(XmlElement e) throws StreamException
    {
        Jid to = new Jid( e.getTo()) ;

        boolean roomAddress = false;

        if (to != null)
        {
            String node = to.getNode();

            if (node != null)
                roomAddress = (node.charAt(0) == '#') && (node.indexOf('@') == -1) ;
        }

        return roomAddress;
    }

    static ChatManager instance = null;

    /**
     * The first call creates the single instance. The message and presence handlers each fetch it
     * when they are constructed, so they share the same rooms.
     */
    static public ChatManager getInstance()
    {
        if (instance == null)
            instance = new ChatManager();

        return instance;
    }

    private ChatManager()
    {
        super();
    }
}
