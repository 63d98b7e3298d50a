/*
 * Holds one chat room's JID and the four hashtables through which the chat manager tracks
 * occupants and their last presences.
 */
package com.welrelor.freedom.handlers;

import java.util.Hashtable;

class ChatRoom
{
    Hashtable presencesByNick = new Hashtable();
    Hashtable nickToJid = new Hashtable();
    Hashtable jidToNick = new Hashtable();
    Hashtable lowercaseNicks = new Hashtable();

    String roomJid;

    String getRoomJid()
    {
        return roomJid;
    }

    ChatRoom(ChatManager parent, String jid)
    {
        roomJid = jid;
    }
}
