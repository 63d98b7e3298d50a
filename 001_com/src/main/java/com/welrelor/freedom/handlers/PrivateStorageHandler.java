/*
 * Serves private XML storage for logged-in connections. The payload element inside the query is
 * stored and looked up through the user provider under the key "name$namespace", for example
 * "storage$storage:bookmarks". The reply iq takes the request's query element itself as its child,
 * so whatever the get step writes into that element goes back to the client.
 */
package com.welrelor.freedom.handlers;

import com.welrelor.freedom.net.StreamException;
import com.welrelor.freedom.net.UserSession;
import com.welrelor.freedom.net.XmppEngine;
import com.welrelor.freedom.xml.PacketListener;
import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.LeveledLogger;

public class PrivateStorageHandler implements PacketListener
{
    /**
     * Receives the query element, whose first child names the stored payload. A stored value that
     * is found is set as the query's text, and that query is already attached to the reply.
     */
    private void handleGet(XmlElement stanza) throws Exception
    {
        XmlElement query = stanza.getFirstChild();

        if (query == null || !(query instanceof XmlElement))
            throw new StreamException(406);
        else
        {
            String name = query.getName();
            String ns   = query.getNamespace();

            String property = name + '$' + ns;

            query.toString();

            UserSession user = stanza.getConnection().getUser();

            String xmlResource = XmppEngine.getInstance().getEventHandler().retrieveProperty(user.getUsername(), user.getDomain(), property);

            if (xmlResource != null)
            {
                stanza.setText(xmlResource);
            }
        }
    }

    private void handleSet(XmlElement stanza) throws Exception
    {
        XmlElement privStorage = stanza.getFirstChild();

        String name = privStorage.getName();
        String ns   = privStorage.getNamespace();

        String property = name + '$' + ns;

        // The whole payload element is serialized and stored as one string under the key.
        String value = privStorage.toString();
        
        UserSession user = stanza.getConnection().getUser();

        XmppEngine.getInstance().getEventHandler().storeProperty(user.getUsername(), user.getDomain(),
                                                                 property, value);
    }

    public void handle (XmlElement stanza) throws Exception
    {
        // Requires state 4; earlier connections get 401.
        if (stanza.getConnection().getState() != 4)
            throw new StreamException(401, "You must authenticate first");

        String type = stanza.getType();

        XmlElement query = stanza.getChild("query");
        
        // The result reuses the request id so the client can match the answer to its request.
        XmlElement iq = new XmlElement("iq");
        iq.setId(stanza.getId());
        iq.setConnection(stanza.getConnection());
        iq.setType("result");
        iq.addChild(query);

        if (type.equals("get"))
        {
            handleGet(query);
            iq.send();
        }
        else if (type.equals("set"))
        {
            handleSet(query);
            iq.send();
        }
        else
            LeveledLogger.getInstance().log(16, "PrivateHandler dropping " + stanza.toString());
    }
}
