/*
 * Sends outgoing stanzas on its own thread. run takes each ConnectionSource from the queue,
 * serializes it with toString and writes it to its connection, as text for a SocketConnection and
 * as UTF-8 bytes otherwise, through a cast to NioConnection. Send failures close that connection
 * and the loop goes on. Only an interrupt during take ends the loop, and NioConnector.stop sends
 * that interrupt.
 */
package com.welrelor.freedom.net;

import app.common.WaitQueue;
import com.welrelor.freedom.xml.ConnectionSource;
import com.welrelor.util.LeveledLogger;

import java.io.IOException;

public class PacketSender
implements
    Runnable
{
    WaitQueue queue;

    public void run()
    {
        ClientConnection session = null;
        
        while (true)
        {
            try
            {
                // Resetting session each round stops a failure before getConnection from closing
                // the previous stanza's connection.
                session = null;
                ConnectionSource source;
                
                try
                {
                    source = (ConnectionSource) queue.take();
                }
                catch (InterruptedException e)
                {
                    LeveledLogger.getInstance().log(
                        16,
                        "Packet sender thread interrupted - exiting");
                    break;
                }
                session = source.getConnection();

                String xml = source.toString();

                if (LeveledLogger.getInstance().isLevelEnabled(16))
                {
                    LeveledLogger.getInstance().log(
                            16,
                            new StringBuffer()
                                .append("OUT ")
                                .append(session.getResource())
                                .append(": ")
                                .append(xml).toString());
                }
                
                // The NioConnection path queues the bytes and writes what the channel accepts now;
                // the listener thread writes the rest when the socket becomes writable.
                if (session instanceof SocketConnection)
                {
                    ((SocketConnection) session).sendText(xml);
                }
                else
                {
                    ((NioConnection) session).sendBytes(xml.getBytes("UTF-8"));
                }
            }
            catch (IOException e)
            {
                if (session != null)
                {
                    int state = session.getState();
                    // IOExceptions in states 1 and 5 are ignored; in other states the error is
                    // logged and the connection closed.
                    if (state != 1)
                    {
                        if (state != 5)
                        {
                            LeveledLogger.getInstance().log(
                                    16, e);
                            try
                            {
                                session.close2();
                            }
                            catch (Exception e2)
                            {
                            }
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                LeveledLogger.getInstance().log(
                    0,
                    e);
                if (session != null)
                {
                    try
                    {
                        session.close2();
                    }
                    catch (Exception e2)
                    {
                    }
                }
            }
        }
    }

    public PacketSender(WaitQueue aQueue)
    {
        queue = aQueue;
    }

}
