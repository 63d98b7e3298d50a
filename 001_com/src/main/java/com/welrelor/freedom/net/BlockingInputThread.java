/*
 * Runs one blocking client connection on its own thread: it wraps the socket in a SocketConnection
 * and parses the socket's UTF-8 input with XmppStreamParser, which feeds parsed stanzas to the
 * engine's shared stanza queue. The connection is closed when parsing ends or fails.
 */
package com.welrelor.freedom.net;

import com.welrelor.freedom.xml.XmppStreamParser;
import com.welrelor.util.LeveledLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

public class BlockingInputThread
extends
    Thread
{
    private Socket socket;

    public void run()
    {
        SocketConnection session = null;
        InputStream in = null;
        try
        {
            session = new SocketConnection(socket);
            in = socket.getInputStream();

            XmppStreamParser parser =
                new XmppStreamParser(session, XmppEngine.getInstance().stanzaQueue);
            parser.parse(new InputStreamReader(in, "UTF-8"));
        }
        catch (Throwable e)
        {
            try
            {
                if (in != null)
                {
                    // A -1 here means the peer has already closed the stream, so the failure is
                    // treated as a normal disconnect and not logged; the finally block still
                    // closes the session.
                    if (in.read() == -1)
                    {
                        return;
                    }
                }
                LeveledLogger.getInstance().log(0, e);
            }
            catch (IOException e2)
            {
            }
        }
        finally
        {
            try
            {
                if (session != null)
                {
                    session.close2();
                }
            }
            catch (IOException e2)
            {
            }
        }
    }

    public BlockingInputThread(Socket aSocket)
    {
        super("XMPP Blocking Input - "+aSocket.hashCode());
        socket = aSocket;
    }

}
