/*
 * Runs the non-blocking server side. The constructor binds a ServerSocketChannel to the configured
 * port and prepares a listener thread and a PacketSender thread, and start registers for accepts
 * and starts both threads. The listener loop accepts sockets and attaches a NioConnection to each.
 * It decodes readable input as UTF-8 into a shared char buffer for the connection's XmlSession,
 * and passes write-ready keys back to the connection's writePending. Outgoing stanzas go through
 * queue, which PacketSender drains, so reading and sending run on separate threads.
 */
package com.welrelor.freedom.net;

import app.common.WaitQueue;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.Semaphor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Iterator;
import java.util.Set;

/**
 * Accepts connections and reads their input over NIO, with a separate thread for sending output.
 */
class NioConnector
implements
    Runnable
{
    /**
     * Listening port, taken from the "port" setting or 5222 when that setting is absent.
     */
    private int port;
    private static NioConnector instance;
    /**
     * Key of the server channel on the selector. run reaches the selector through it, so start
     * must register before the listener thread begins.
     */
    private SelectionKey selectionKey;
    
    private CharsetDecoder decoder;
    private Charset charset;
    /**
     * Current capacity of charBuffer in chars. It only grows, doubling on each decoder overflow,
     * and the larger size is kept for later reads.
     */
    private int bufferSize;
    /**
     * Both buffers are shared by every connection and are used only from readFromChannel on the
     * listener thread, which handles one read at a time.
     */
    private CharBuffer charBuffer;
    private ByteBuffer byteBuffer;
    private int readyCount;
    private ServerSocketChannel serverChannel;
    private Selector selector;
    private Thread senderThread;
    private Thread listenerThread;
    /**
     * Green while the listener should keep running. stop turns it red, and run turns it green
     * again as it exits, which is what stop waits for.
     */
    private Semaphor running;
    /**
     * Bytes taken from a socket per read call; longer input arrives over several selector rounds.
     */
    static final int BUFFER_SIZE = 512;
    /**
     * Outgoing queue drained by the PacketSender thread; NioConnection returns it from
     * createWriter.
     */
    WaitQueue queue = new WaitQueue();

    // Levels of logging for this class
    public static final int LEVEL_CONNECTION = 17;
    public static final int LEVEL_TRAFFIC = 16;
    public static final int LEVEL_STATUS = 15;
    
    public void stop()
    {
        // wake the sender thread and get it to kill itself
        senderThread.interrupt();
        // When running is not green, the only step taken is the sender interrupt above, which ends
        // PacketSender's loop.
        if (running.isGreen())
        {
            running.setRed();
            // Interrupting the listener wakes it from Selector.select, and run then sees the red
            // state, leaves its loop and sets running green, which ends the wait below early.
            // Otherwise 1500 ms bounds the wait.
            listenerThread.interrupt();
            
            // wait for the thread to quit
            running.waitGreen(1500);

            // close the server channel and the selector
            LeveledLogger.getInstance().log(LEVEL_CONNECTION, "Closing channel");
            try
            {
                // Both stop and run close the channel and selector; closing either one a second
                // time has no effect.
                serverChannel.close();
            }
            catch (IOException e)
            {
                LeveledLogger.getInstance().log(LEVEL_CONNECTION, e);
            }
            
            try
            {
                selector.close();   
            }
            catch (IOException e)
            {
                LeveledLogger.getInstance().log(LEVEL_CONNECTION, e);
            }
            
            LeveledLogger.getInstance().log(LEVEL_CONNECTION, "Channel closed");
        }
    }
    
    /**
     * Registration must come before the listener starts, because run reaches the selector through
     * selectionKey and would fail on null. Call this once, after the constructor, since a Thread
     * can only be started once.
     */
    public void start()
    throws
        Exception
    {
        // Register the server channel
        selectionKey = serverChannel.register(selector, SelectionKey.OP_ACCEPT);

        // start the sender thread
        senderThread.start();

        // start listening
        listenerThread.start();
        
        LeveledLogger.getInstance().log(
                LEVEL_STATUS,
                "XMPP NIO Connector listening on port "+port);
    }
    
    /**
     * This is the main accept loop, run on the listener thread.
     */
    public void run()
    {
        // Each pass selects, handles every ready key and then checks running. Exceptions are
        // logged by level and the loop carries on, so only a red running state ends it.
        while (true)
        {
            try
            {
                if (running.isGreen())
                {
                    readyCount = selectionKey.selector().select();
                    // select can return 0 after a wakeup or interrupt. continue restarts the loop,
                    // whose top check skips selecting once running is red, so control reaches the
                    // break below.
                    if (readyCount <= 0)
                    {
                        continue;
                    }
                    
                    try
                    {
                        Set readySet = selector.selectedKeys();
                        Iterator readyKeyIterator = readySet.iterator();
                        while (readyKeyIterator.hasNext())
                        {
                            SelectionKey key = (SelectionKey) readyKeyIterator.next();
                            // Remove key from set so we don't process it twice
                            readyKeyIterator.remove();
                            
                            if (key.isAcceptable())
                            {
                                ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
                                SocketChannel channel = serverChannel.accept() ;
                                // The new socket must be non-blocking before it can be registered
                                // with the selector.
                                channel.configureBlocking(false);
                                // Register the new connection for read operation
                                SelectionKey newKey = channel.register(selector, SelectionKey.OP_READ);
                                // The NioConnection rides on the key as its attachment, which is
                                // how the read and write branches find it.
                                newKey.attach(new NioConnection(channel));
                            }
                            else if (key.isReadable())
                            {
                                SelectableChannel ch = key.channel();
                                NioConnection connection = (NioConnection) key.attachment();
                                if (ch.isOpen())
                                {
                                    readFromChannel(connection);
                                }
                                else
                                {
                                    connection.close2();
                                }
                            }
                            else if (key.isWritable())
                            {
                                SelectableChannel ch = key.channel();
                                if (ch.isOpen())
                                {
                                    NioConnection conn = (NioConnection) key.attachment();
                                    // Called with a key, writePending writes queued output and
                                    // removes OP_WRITE from the key once nothing is left.
                                    conn.writePending(key);
                                }
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // This includes decoding errors thrown by readFromChannel; the listener
                        // logs them and continues with the next select.
                        LeveledLogger.getInstance().log(LEVEL_CONNECTION, e);
                    }
                    catch (NullPointerException e)
                    {
                        LeveledLogger.getInstance().log(LEVEL_CONNECTION, e);
                    }
                    catch (Throwable e)
                    {
                        LeveledLogger.getInstance().log(
                                0,
                                e);
                    }
                }
            }
            catch (IOException e)
            {
                LeveledLogger.getInstance().log(LEVEL_TRAFFIC, e);
            }
            catch (NullPointerException e)
            {
                LeveledLogger.getInstance().log(LEVEL_CONNECTION, e);
            }
            catch (Throwable e)
            {
                LeveledLogger.getInstance().log(
                    0,
                    e);
            }
            
            if (!running.isGreen())
            {
                break;
            }
        }
        
        // Setting green lets a stop waiting in waitGreen return before its timeout.
        running.setGreen();

        LeveledLogger.getInstance().log(LEVEL_TRAFFIC, "XMPP listener terminating...");
        
        try
        {
            serverChannel.close();
        }
        catch (IOException e)
        {
            LeveledLogger.getInstance().log(LEVEL_TRAFFIC, e);
        }

        try
        {
            selector.close();
        }
        catch (IOException e)
        {
            LeveledLogger.getInstance().log(LEVEL_TRAFFIC, e);
        }
    }

    
    /**
     * Reads up to BUFFER_SIZE bytes, decodes them as UTF-8 with endOfInput set, and passes the
     * text to the connection's XmlSession; a read of 0 bytes decodes nothing. An end-of-stream or
     * a failed read closes the connection. Decoding errors are thrown to run after both buffers
     * are cleared.
     */
    private void readFromChannel(NioConnection aConnection)
    throws
        IOException,
        InterruptedException
    {
        int bytesRead;
        try
        {
            bytesRead = aConnection.getChannel().read(byteBuffer);
        }
        catch (IOException e)
        {
            LeveledLogger.getInstance().log(LEVEL_TRAFFIC, "Channel abruptly closed by remote client");
            try
            {
                aConnection.close2();
            }
            catch (IOException e2)
            {
            }
            return;
        }
        
        // -1 means the client closed its side, so the connection is closed without parsing.
        if (bytesRead == -1)
        {
            aConnection.close2();
        }
        else
        {
            byteBuffer.flip();
            
            if (byteBuffer.hasRemaining())
            {
                // One decoder serves all connections, so reset clears any state left by the
                // previous decode.
                decoder.reset();
                while (true)
                {
                    CoderResult cr;
                    if (byteBuffer.hasRemaining())
                    {
                        cr = decoder.decode(byteBuffer, charBuffer, true);
                    }
                    else
                    {
                        // Once all bytes are consumed, flush emits anything the decoder still
                        // holds, and its underflow result ends the loop.
                        cr = decoder.flush(charBuffer);
                    }
            
                    if (cr.isUnderflow())
                    {
                        break;
                    }
                    else if (cr.isOverflow())
                    {
                        // Worked case: if averageCharsPerByte is 1.0, the initial 1536-char buffer
                        // becomes 3072. The chars already decoded are copied over, and decoding
                        // resumes where it stopped.
                        bufferSize *= 2;
                        CharBuffer newCharBuffer = CharBuffer.allocate(bufferSize);
                        charBuffer.flip();
                        newCharBuffer.put(charBuffer);
                        charBuffer = newCharBuffer;
                        continue;
                    }
                    else
                    {
                        // Clearing both buffers before throwing leaves them empty for the next
                        // read on any connection.
                        charBuffer.clear();
                        byteBuffer.clear();
                        cr.throwException();
                    }
                }
        
                charBuffer.flip();
                
                if (LeveledLogger.getInstance().isLevelEnabled(LEVEL_CONNECTION))
                {
                    String log = charBuffer.toString();
                    LeveledLogger.getInstance().log(
                        LEVEL_CONNECTION,
                        "NIO IN: "+log);
                }
    
                try
                {
                    aConnection.getSession().parse(charBuffer);
                }
                catch (Exception e)
                {
                    // A parse failure ends only this connection; the listener goes on with the
                    // remaining keys.
                    aConnection.close2();
                    e.printStackTrace();
                }
        
                charBuffer.clear();
            }
        }
        
        byteBuffer.clear();

    }

    public Selector getSelector()
    {
        return selector;
    }
    
    public int getPort()
    {
        return port;
    }
    
    NioConnector(ConfigProperties aConfig)
    throws
        Exception
    {
        super();
        
        running = new Semaphor(true);
        selector = null;
        serverChannel = null;
        readyCount = 0;
        
        instance = this;

        // Start up: Bind to our port and listen for incoming connections
        selector = SelectorProvider.provider().openSelector();
        // If binding fails, the server channel and selector are closed before the exception is
        // rethrown.
        try
        {
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            port = aConfig.getInt("port", 5222);
            
            String interfaceName = aConfig.getRawString("interface", false);
            InetSocketAddress address;
            // Without an "interface" setting the channel binds to the wildcard address, covering
            // every local interface.
            if (interfaceName == null)
            {
                address = new InetSocketAddress(port);
            }
            else
            {
                address = new InetSocketAddress(interfaceName, port);
            }
            serverChannel.socket().bind(address);
        }
        catch (Exception e)
        {
            if (serverChannel != null)
            {
                serverChannel.close();
            }
            selector.close();
            throw e;
        }

        // setup the listener thread
        listenerThread = new Thread(this, "XMPP NIO Listener");
        listenerThread.setDaemon(true);

        // At most, each byte can be decoded into one character
        charset = Charset.forName("UTF-8"); 
        decoder = charset.newDecoder();
        byteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        // Worked case: with averageCharsPerByte 1.0 this gives 512 * 3 = 1536 chars, so a full
        // 512-byte read fits without overflow.
        bufferSize = (int) ((BUFFER_SIZE) * (decoder.averageCharsPerByte()+2));
        charBuffer = CharBuffer.allocate(bufferSize);

        // setup the outgoing message sender thread
        PacketSender sender = new PacketSender(queue);
        senderThread = new Thread(sender, "XMPP NIO Sender");
        senderThread.setDaemon(true);
    }
    
    /**
     * Returns the instance built last, or null before any constructor has run.
     */
    public static NioConnector getInstance()
    {
        return instance;
    }
}
