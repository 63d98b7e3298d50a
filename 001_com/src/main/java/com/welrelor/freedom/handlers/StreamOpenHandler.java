/*
 * Answers a client's stream header and moves the connection to state 3, the only state in which
 * login is accepted. The stream id is produced by Sha1Digester and stored as the connection's
 * resource; the login step later hashes it with the password for digest auth. The header echoes
 * the requested domain, lowercased, and is queued on the connection. Any exception is printed, and
 * because the state is set last, the state stays unchanged in that case.
 */
package com.welrelor.freedom.handlers;

import com.welrelor.freedom.net.ClientConnection;
import com.welrelor.freedom.net.Sha1Digester;
import com.welrelor.freedom.xml.PacketListener;
import com.welrelor.freedom.xml.SourcedText;
import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.RandomStrings;

public class StreamOpenHandler
    implements PacketListener
{
    private String streamHeaderPrefix    = "<?xml version='1.0' encoding='UTF-8' ?><stream:stream xmlns='jabber:client' from='";
    private String streamSuffix          = "' xmlns:stream='http://etherx.jabber.org/streams'> ";
    private String idSeparator           = "' id='";

    public void handle (XmlElement stanza)
    {
        try
        {
            ClientConnection con = stanza.getConnection();

            String domain = stanza.getAttribute("to").toLowerCase();

            String key = stanza.getAttribute("key");

            int initialKeySpace;

            // A key selects argument 7 instead of 8 for the base part of the id, which then gets
            // one prefix character added below.
            if (key != null)
                initialKeySpace = 7;
            else
                initialKeySpace = 8;

            String resource = Sha1Digester.encodeInt(initialKeySpace);
            
            if (key != null )
            {
                // the prefix character is derived from the sum of the key's characters
                int keyCount = 0;
                for(int i = 0; i < key.length(); i++)
                    keyCount += key.charAt(i);

                // For key "ab" the sum is 97 + 98 = 195, which is passed to charFor to pick the
                // prefix character.
                String keyPrefix = "" + RandomStrings.charFor(keyCount);

                resource = keyPrefix + resource;
            }   

            con.setResource( resource );

            con.setDomain( domain );

            StringBuffer response = new StringBuffer();
            response.append(streamHeaderPrefix);
            response.append(domain);
            response.append(idSeparator);
            response.append(con.getResource());
            response.append(streamSuffix);

            con.queueConnection( new SourcedText(con, response.toString()) );

            // The auth handler accepts only this state, so login must follow a stream open.
            con.setState(3);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }
}
