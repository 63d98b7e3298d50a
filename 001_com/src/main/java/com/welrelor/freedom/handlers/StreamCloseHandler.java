/*
 * Answers a stream close by building the closing stream tag for the connection and then closing
 * it; any failure during the close is swallowed.
 */
package com.welrelor.freedom.handlers;

import com.welrelor.freedom.net.ClientConnection;
import com.welrelor.freedom.xml.PacketListener;
import com.welrelor.freedom.xml.SourcedText;
import com.welrelor.freedom.xml.XmlElement;

public class StreamCloseHandler
    implements PacketListener
{
	public void handle (XmlElement stanza)
    {
		ClientConnection con = stanza.getConnection();
        new SourcedText(con, "</stream:stream> ");

        try {
            con.close2();
        } catch (Throwable x) {}
       
	}
}
