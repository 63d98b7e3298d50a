/*
 * Runs a non-blocking TCP listener on one selector thread and hands decoded input to
 * per-connection handlers. The constructor binds the server socket and prepares the selector
 * thread, the charset decoder, and a writer thread that runs ResponseWriter on the shared queue.
 * start registers for accepts and starts both threads. run then loops on select: it attaches a
 * ChannelConnection to each accepted channel, decodes readable data through handleRead and flushes
 * writable keys. stop turns the running semaphore red, interrupts both threads and waits briefly
 * for run to turn it green before closing the socket and selector.
 */
package com.welrelor.freedom.server;

import com.welrelor.oldutil.BlockingObjectQueue;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.PropertySource;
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

class NioServer implements Runnable
{
  public static final int LOG_INFO = 15;
  public static final int LOG_ERROR = 16;
  public static final int LOG_DEBUG = 17;


  /**
   * Shared with the ResponseWriter made in the constructor, which takes outgoing items from this
   * queue.
   */
  BlockingObjectQueue queue;

  static final int BUFFER_SIZE = 512;

  private Semaphor running;
  private Thread selectorThread, writerThread;
  private Selector selector;
  private ServerSocketChannel serverChannel;
  /**
   * readBuffer and charBuffer are reused for every read from every connection; handleRead clears
   * both before it returns normally.
   */
  private ByteBuffer readBuffer;
  private CharBuffer charBuffer; private int charBufferSize;
  private Charset charset;
  private CharsetDecoder decoder;
  private SelectionKey acceptKey;
  /**
   * Set by the constructor, so getInstance returns the most recently built server, or null before
   * any is built.
   */
  private static NioServer instance;
  private int port;

  public static NioServer getInstance()
  {
    return instance;
  }

  /**
   * Properties supply the port (default 5222) and an optional host. With no host and debugFlag
   * zero, the socket binds to the wildcard address. If opening or binding fails, the channel and
   * selector are closed before the exception is rethrown.
   */
  NioServer(PropertySource properties) throws Exception
  {
    int debugFlag = Connection2.debugFlag;
    selector = null;
    serverChannel = null;
    queue = new BlockingObjectQueue();
    running = new Semaphor(true);
    instance = this;
    this.selector = SelectorProvider.provider().openSelector();
    try {
      this.serverChannel = ServerSocketChannel.open();
      this.serverChannel.configureBlocking(false);
      port = properties.getIntDefault(encodedStrings[4], 5222);
      String host = properties.getStringChecked(encodedStrings[2], false);
      InetSocketAddress isa = (host == null && debugFlag == 0 ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
      serverChannel.socket().bind(isa);
    } catch (Exception e) {
      if (serverChannel != null)
        serverChannel.close();
      selector.close();
      throw e;
    }
    selectorThread = new Thread(this,encodedStrings[0]);
    selectorThread.setDaemon(true);
    charset = Charset.forName(encodedStrings[1]);
    decoder = charset.newDecoder();
    readBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    // Leaves room for two chars per input byte plus the decoder's average; an average of 1.0 gives
    // 512 * 3 = 1536 chars. handleRead still grows the buffer on overflow.
    charBufferSize = ((int)(BUFFER_SIZE * (2 + decoder.averageCharsPerByte())));
    charBuffer = CharBuffer.allocate(charBufferSize);
    Runnable writer = new ResponseWriter(queue);
    writerThread = new Thread(writer, encodedStrings[3]);
    writerThread.setDaemon(true);


    if (AbstractLogger.level != 0) {
      Connection2.debugFlag = debugFlag + 1;
    }
  }

  public int getPort()
  {
    return port;
  }

  public Selector getSelector()
  {
    return selector;
  }

  /**
   * A read error logs, closes the connection quietly and returns, and end of stream (-1) closes
   * our side too. Otherwise the bytes are decoded in one pass with endOfInput set, so a multi-byte
   * sequence cut off at the end of a read counts as malformed and throws out of this method into
   * run's IOException handler.
   */
  private void handleRead(ChannelConnection sk) throws IOException, InterruptedException
  {
    int debugFlag = Connection2.debugFlag;
    int numReadBytes;
    try
    {
      numReadBytes = sk.getChannel().read(readBuffer);
    }
    catch (IOException ioe)
    {
      AbstractLogger.getInstance().logMessage(LOG_ERROR, encodedStrings[9]);
      try {
        sk.close2();
      } catch (IOException ex) {
        // don't care
      }
      return;
    }
    if (numReadBytes == -1)
    {
      sk.close2(); // remote entity shut the socket down cleanly. Do the
      // same from our end.
      if (debugFlag == 0) {
        readBuffer.clear();
        return;
      }
    }
    readBuffer.flip();
    if (readBuffer.hasRemaining())
    {
      CoderResult cr;
      // Resets the decoder so that state left over from the previous read does not carry into this
      // one.
      decoder.reset();
      while (true)
      {
        if (readBuffer.hasRemaining()) {
          cr = decoder.decode(readBuffer, charBuffer, true);
          if (debugFlag != 0) {
            cr = decoder.flush(charBuffer);
          }
        } else {
          cr = decoder.flush(charBuffer);
        }
        if (cr.isUnderflow()) {
          if (debugFlag == 0) {
            break;
          }
        }
        // On overflow the char buffer doubles, for example from 1536 to 3072. The chars already
        // decoded are kept, and decoding resumes where readBuffer stopped.
        if (cr.isOverflow())
        {
          charBufferSize *= 2;
          CharBuffer cb = CharBuffer.allocate(charBufferSize);
          charBuffer.flip();
          cb.put(charBuffer);
          charBuffer = cb;
          if (debugFlag == 0) {
            continue;
          }
        }
        // Any other result is a coding error. Both buffers are cleared so the next read starts
        // empty, then throwException raises the error.
        charBuffer.clear();
        readBuffer.clear();
        cr.throwException();
        if (debugFlag != 0) {
          break;
        }
      }

      charBuffer.flip();

      if (AbstractLogger.getInstance().isLoggable(LOG_DEBUG)) {
        String s = charBuffer.toString();
        AbstractLogger.getInstance().logMessage(LOG_DEBUG, encodedStrings[8] + s);
      }
      // A handler failure closes only this connection, and the selector loop goes on.
      try {
        sk.getChannelHandler().handle(charBuffer);
      } catch (Exception e) {
        sk.close2();
        e.printStackTrace();
      }
      charBuffer.clear();
    }
    readBuffer.clear();
  }

  /**
   * Loops while the semaphore is green. When select throws, the loop sleeps and then doubles the
   * wait, capped at 300000 ms: 1000, 2000, 4000 ... 256000, then 300000. Any successful select
   * resets the wait to 1000.
   */
  public void run()
  {
    int debugFlag = Connection2.debugFlag;
    // run until we're asked to stop...
    long accepttime = 1000, max_accept_time = 300000;
    while (running.isGreen() || (debugFlag != 0))
    {
      try
      {
        int n = 0;
        try {
          n = selector.select();
          accepttime = 1000L;
        } catch (Throwable e) {
          AbstractLogger.getInstance().logException(LOG_DEBUG, e);
          AbstractLogger.getInstance().logMessage(LOG_DEBUG, encodedStrings[7] + accepttime + encodedStrings[5]);
          Thread.sleep(accepttime);
          accepttime *= 2;
          if (accepttime > max_accept_time) {
            accepttime = max_accept_time;
          }
        }
        // select returns zero when stop interrupts this thread, and that ends the loop here once
        // running is red. Otherwise the selector is replaced and the accept key is registered on
        // the new one.
        if (n <= 0) {
          if (!running.isGreen() && !(debugFlag != 0)) break;
          selector.close();
          selector = SelectorProvider.provider().openSelector();
          acceptKey = serverChannel.register(selector, SelectionKey.OP_ACCEPT);
          if (debugFlag == 0) continue;
        }
        try {
          Iterator iter = selector.selectedKeys().iterator();
          while (iter.hasNext())
          {
            SelectionKey sk = (SelectionKey) iter.next();
            // Removing the key from the selected set keeps it from being handled again after the
            // next select.
            iter.remove();
            if (sk.isAcceptable())
            {
              // The accepted channel must be non-blocking before it can register with a selector.
              // The ChannelConnection attached to its key is what the read and write steps later
              // cast back.
              SocketChannel sChannel = ((ServerSocketChannel) sk.channel()).accept();
              sChannel.configureBlocking(false);
              SelectionKey k = sChannel.register(selector,SelectionKey.OP_READ);
              ChannelConnection chan2 = new ChannelConnection(sChannel);
              k.attach(chan2);
              if (debugFlag == 0) continue;
            }

            if (sk.isReadable())
            {
              SelectableChannel ch = sk.channel();
              ChannelConnection conn = (ChannelConnection) sk.attachment();
              if (ch.isOpen()) {
                handleRead(conn);
                if (debugFlag != 0) conn.close2();
              } else {
                conn.close2();
              }
              if (debugFlag == 0) continue;
            }
            if ((sk.isWritable()) && (sk.channel().isOpen()))
              ((ChannelConnection) sk.attachment()).flush(sk);
            if (debugFlag != 0) {
              break;
            }
          }
        }
        catch (IOException ioex) {
          AbstractLogger.getInstance().logException(LOG_DEBUG, ioex);
        }
        catch (NullPointerException nex) {
          AbstractLogger.getInstance().logException(LOG_DEBUG, nex);
        }
        catch (Throwable t) {
          AbstractLogger.getInstance().logException(0, t);
        }
      }
      catch (IOException ioe) {
        AbstractLogger.getInstance().logException(LOG_ERROR, ioe);
      }
      catch (NullPointerException ne) {
        AbstractLogger.getInstance().logException(LOG_DEBUG, ne);
      }
      catch (Throwable t) {
        AbstractLogger.getInstance().logException(0, t);
        if (debugFlag != 0) break;
      }
    }

    // Turning the semaphore green releases stop, which waits up to 1500 ms for it.
    running.setGreen();
    AbstractLogger.getInstance().logMessage(LOG_ERROR, encodedStrings[6]);
    try
    {
      serverChannel.close();
    } catch (IOException ioe) {
      AbstractLogger.getInstance().logException(LOG_ERROR, ioe);
    }
    try {
      selector.close();
    } catch (IOException ioe) {
      AbstractLogger.getInstance().logException(LOG_ERROR, ioe);
    }
  }

  /**
   * Must be called after the constructor. The accept key is registered before the threads start,
   * so the first select already sees incoming connections.
   */
  public void start()
    throws Exception
  {
    acceptKey = serverChannel.register(selector, SelectionKey.OP_ACCEPT);
    writerThread.start();
    selectorThread.start();
    AbstractLogger.getInstance().logMessage(LOG_INFO, encodedStrings[10] + port);
  }

  /**
   * The writer thread is always interrupted, but the rest runs only while running is still green,
   * so a second call only repeats that interrupt. The channel and selector are closed both here
   * and at the end of run.
   */
  public void stop()
  {
    writerThread.interrupt();
    if (running.isGreen())
    {
      running.setRed();
      selectorThread.interrupt();
      running.waitGreen(1500L);
      AbstractLogger.getInstance().logMessage(LOG_DEBUG, encodedStrings[11]);
      try
      {
        serverChannel.close();
      }
      catch (IOException ioe) {
        AbstractLogger.getInstance().logException(LOG_DEBUG, ioe);
      }
      try {
        selector.close();
      } catch (IOException ioe) {
        AbstractLogger.getInstance().logException(LOG_DEBUG, ioe);
      }
      AbstractLogger.getInstance().logMessage(LOG_DEBUG, encodedStrings[12]);

    }
  }

  


private static char[] toXorChars (String compressed)
{
  char[] raw = compressed.toCharArray();
  if (raw.length < 2) {
    raw [0] ^= 0x69;
  }
  return raw;
}

private static String xorDecode(char[] raw)
{
  /* XOR decode */
  char[] result = raw;
  for(int i = 0, len=raw.length; i<len; ++i)
    result[i] ^= 
      ((byte)"i\u0013\u0016hi".charAt (i % 5));
  return new String(raw).intern();
}

private static String[] encodedStrings = {
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars(""))
};
}
