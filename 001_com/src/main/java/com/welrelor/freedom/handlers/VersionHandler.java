/*
 * Answers software-version get iqs, with no check of connection state, by sending the server
 * description, the engine version and the host OS; other request types are logged and dropped. The
 * description is fixed at construction from the provider's licensee: a product prefix followed by
 * "Licensed to" and the licensee, or by "Demo version" when there is none.
 */
package com.welrelor.freedom.handlers;

import com.welrelor.freedom.net.XmppEngine;
import com.welrelor.freedom.xml.PacketListener;
import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.LeveledLogger;

public class VersionHandler
    implements PacketListener
{
    private String serverDescription;

    /**
     * Replaces the query's children in place, and the query is already the reply's child. The OS
     * entry joins os.name, os.arch and os.version with spaces; a failure there is printed and the
     * name and version still go out.
     */
    private void fillVersionInfo(XmlElement query) throws Exception
    {
        query.getChildren().clear();

        query.addChild( new XmlElement("name",serverDescription) );

        query.addChild( new XmlElement("version",XmppEngine.getVersion()) );
        
        try {
            query.addChild( new XmlElement("os",System.getProperty("os.name") + ' ' + System.getProperty("os.arch") + ' ' + System.getProperty("os.version")) );
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    public void handle (XmlElement stanza) throws Exception
    {
        String type = stanza.getType();

        XmlElement query = stanza.getChild("query");

        XmlElement iq = new XmlElement("iq");
        iq.setId(stanza.getId());
        iq.setConnection(stanza.getConnection());
        iq.setType("result");
        iq.addChild(query);

        if (type.equals("get"))
        {
            fillVersionInfo(query);
            iq.send();
        }
        else
            LeveledLogger.getInstance().log(16, "PrivateHandler dropping " + stanza.toString());
    }

    public VersionHandler() throws Exception
    {
        super();

        String licensee =  XmppEngine.getInstance().getEventHandler().getLicensee();
        serverDescription = "ValnoRel XMPP Server - ";
        
        if (licensee != null)
            serverDescription += "Licensed to " + licensee;
        else
            serverDescription += "Demo version";
    }
}
