/*
 * Answers stanzas routed here with a service-unavailable iq error, but only while the static flag
 * is on; the flag starts off, so by default these stanzas get no reply. The error copies the
 * request id, embeds the original stanza and carries a server-class condition in the stanza-errors
 * namespace.
 */
package com.welrelor.freedom.handlers;

import com.welrelor.freedom.net.StreamException;
import com.welrelor.freedom.xml.PacketListener;
import com.welrelor.freedom.xml.XmlElement;

public class ServiceUnavailableReplier
    implements PacketListener
{
    public static boolean sendServiceUnavailable = false;

    public void handle( XmlElement stanza ) throws StreamException
    {
        if (sendServiceUnavailable)
        {
            XmlElement reply = new XmlElement("iq");

            reply.setConnection( stanza.getConnection() );
            
            reply.setType("error");

            reply.setAttribute("id", stanza.getAttribute("id"));

            reply.addChild(stanza);

            XmlElement xError = new XmlElement("error");
            xError.setAttribute("class", "server");

            XmlElement xCondition = new XmlElement("stanza-condition");
            xCondition.setNamespace( "urn:ietf:params:xml:ns:xmpp-stanzas" );

            xCondition.addChild( new XmlElement("service-unavailable") );

            xError.addChild(xCondition);

            reply.addChild(xError);

            reply.send();
        }
    }
}
