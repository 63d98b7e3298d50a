package com.welrelor.freedom.net;

import app.common.VectorQueue;
import app.common.WaitQueue;
import com.welrelor.freedom.xml.XmlSession;
import com.welrelor.util.LeveledLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Connection over a non-blocking socket channel. Output is queued as byte buffers and written only
 * as far as the channel accepts. Incoming text goes to an XmlSession.
 */
public class NioConnection
extends
    ClientConnection
{
    private VectorQueue outputQueue = new VectorQueue();
    private XmlSession session;
    private SocketChannel channel;

    /**
     * aKey is null when called from sendBytes and is the selector's write key when called from the
     * listener. Only the null case registers for writability, and only the key case clears it.
     */
    public synchronized void writePending(SelectionKey aKey)
    {
        try
        {
            ByteBuffer buffer = (ByteBuffer) outputQueue.peek();

            while (buffer != null)
            {
                // A non-blocking write may take fewer bytes than remain.
                getChannel().write(buffer);

                if (!buffer.hasRemaining())
                {
                    // A buffer leaves the queue only once fully written, so output keeps its
                    // order.
                    outputQueue.poll();
                    buffer = (ByteBuffer) outputQueue.peek();
                }
                else
                {
                    // buffer still has data - try again next time
                    if (aKey == null)
                    {
                        // The channel is already registered on this selector for reads.
                        // Registering again replaces the key's interest set, so OP_READ is kept.
                        channel.register(
                                NioConnector.getInstance().getSelector(),
                                SelectionKey.OP_READ | SelectionKey.OP_WRITE).attach(this);
                    }
                    break;
                }
            }
            if (buffer == null)
            {
                // nothing left to write
                if (aKey != null)
                {
                    // The queue is drained, so write interest is no longer wanted.
                    aKey.interestOps(aKey.interestOps() & ~SelectionKey.OP_WRITE);
                }
            }
        }
        catch (IOException e)
        {
            // As in PacketSender, states 1 and 5 are ignored. Any other state is logged and
            // closed.
            int state = getState();
            if (state != 1)
            {
                if (state != 5)
                {
                    LeveledLogger.getInstance().log(
                            16, e);
                    try
                    {
                        close2();
                    }
                    catch (Exception e2)
                    {
                    }
                }
            }
        }
        catch (Throwable e)
        {
            LeveledLogger.getInstance().log(
                0,
                e);
            try
            {
                close2();
            }
            catch (Exception e2)
            {
            }
        }
    }

    public void sendBytes(byte[] aXMLBytes)
    throws
        Exception
    {
        ByteBuffer bb = ByteBuffer.wrap(aXMLBytes);
        outputQueue.isEmpty();
        outputQueue.offer(bb);

        // Writes at once on the caller's thread. Anything left over waits for the selector.
        writePending(null);

    }

    public XmlSession getSession()
    {
        return session;
    }

    public ByteChannel getChannel()
    {
        return channel;
    }

    public WaitQueue createWriter()
    {
        // Every NIO connection returns the connector's one queue, so a single sender thread serves
        // them all.
        return NioConnector.getInstance().queue;
    }

    protected void closeStream()
    throws
        IOException
    {
        getChannel().close();
    }

    public NioConnection(
        SocketChannel aChannel)
    throws
        Exception
    {
        super();
        channel = aChannel;
        // Parsed stanzas go to the engine's shared stanza queue.
        session =
            new XmlSession(
                this,
                XmppEngine.getInstance().stanzaQueue);
    }
    
}
