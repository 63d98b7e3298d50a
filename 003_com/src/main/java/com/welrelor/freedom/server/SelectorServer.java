/*
 * Runs a non-blocking TCP listener on one selector thread: the constructor binds the server
 * channel and prepares the decoding buffers and a ResponseWriter on the shared queue, start
 * registers for accepts and launches both threads, and run accepts clients and decodes each read
 * before passing the text to the connection's sender. The read buffer, char buffer and decoder
 * serve all connections; handleRead is private and called only from run. stop signals run through
 * runState, interrupts both threads and closes the channel and selector. getInstance returns the
 * most recently constructed instance.
 */
package com.welrelor.freedom.server;

import com.welrelor.oldutil.SyncQueue;
import com.welrelor.util.Semaphor;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.CancelledKeyException;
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

class SelectorServer implements Runnable {
  public static final int LOG_STARTUP = 15;
  public static final int LOG_NETWORK = 16;
  public static final int LOG_TRAFFIC = 17;
  SyncQueue queue;
  static final int BUFFER_SIZE = 512;
  /**
   * Green while run should keep looping; stop turns it red, and run turns it green again after its
   * loop exits.
   */
  private Semaphor runState;
  private Thread acceptThread;
  private Thread writerThread;
  private Selector selector;
  private ServerSocketChannel serverChannel;
  private ByteBuffer readBuffer;
  private CharBuffer charBuffer;
  private int charBufferSize;
  private Charset charset;
  private CharsetDecoder decoder;
  private SelectionKey acceptKey;
  private static SelectorServer instance;
  private int port;
  private static String[] encodedStrings = { fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };

  public static SelectorServer getInstance() {
    return instance;
  }

  /**
   * If binding fails, the channel and selector opened so far are closed before the exception is
   * rethrown.
   */
  SelectorServer(TypedProperties properties) throws Exception {
    queue = new SyncQueue();
    runState = new Semaphor(true);
    selector = null;
    serverChannel = null;
    instance = this;
    selector = SelectorProvider.provider().openSelector();
    try {
      serverChannel = ServerSocketChannel.open();
      serverChannel.configureBlocking(false);
      // The port comes from the property named by encodedStrings[4], with 5222 given as the
      // default; a null host binds to the wildcard address on that port.
      port = properties.getIntDefault(encodedStrings[4], 5222);
      String host = properties.getStringChecked(encodedStrings[3], false);
      InetSocketAddress address = (host == null) ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
      serverChannel.socket().bind(address);
    } catch (Exception e) {
      if (serverChannel != null)
        serverChannel.close();
      selector.close();
      throw e;
    }
    acceptThread = new Thread(this, encodedStrings[7]);
    acceptThread.setDaemon(true);
    charset = Charset.forName(encodedStrings[5]);
    decoder = charset.newDecoder();
    readBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    // Allows the average expansion plus two chars per byte: at 1.0 chars per byte this gives 512 *
    // 3.0 = 1536 chars.
    charBufferSize = (int) (BUFFER_SIZE * (decoder.averageCharsPerByte() + 2.0f));
    charBuffer = CharBuffer.allocate(charBufferSize);
    ResponseWriter writer = new ResponseWriter(queue);
    writerThread = new Thread(writer, encodedStrings[6]);
    writerThread.setDaemon(true);
  }

  public int getPort() {
    return port;
  }

  public Selector getSelector() {
    return selector;
  }

  /**
   * Reads one chunk into the shared buffer, decodes it as complete input and passes the text to
   * the connection's sender. A read error or end of stream closes the connection, and no decoded
   * text is kept between calls.
   */
  private void handleRead(NioConnection connection) throws IOException, InterruptedException {
    int read;
    try {
      read = connection.getChannel().read(readBuffer);
    } catch (IOException e) {
      AbstractLogger.getInstance().logMessageAt(LOG_NETWORK, encodedStrings[12]);
      try {
        connection.close4();
      } catch (IOException ee) {
      }
      return;
    }

    if (read == -1) {
      connection.close4();
      readBuffer.clear();
      return;
    }

    readBuffer.flip();
    if (readBuffer.hasRemaining()) {
      // Reset clears decoder state left from the previous chunk, which was finished with a flush.
      decoder.reset();
      while (true) {
        CoderResult result;
        if (readBuffer.hasRemaining()) {
          result = decoder.decode(readBuffer, charBuffer, true);
        } else {
          result = decoder.flush(charBuffer);
        }

        if (result.isUnderflow()) break;

        // Overflow copies the text decoded so far into a buffer twice the size (1536 becomes 3072)
        // and the loop continues decoding into it; the larger size is kept for later reads.
        if (result.isOverflow()) {
          charBufferSize *= 2;
          CharBuffer c = CharBuffer.allocate(charBufferSize);
          charBuffer.flip();
          c.put(charBuffer);
          charBuffer = c;
          continue;
        }

        // Any other result means malformed or unmappable input: both buffers are emptied so the
        // next read starts clean, then throwException raises the coding exception to run.
        charBuffer.clear();
        readBuffer.clear();
        result.throwException();
      }

      charBuffer.flip();
      if (AbstractLogger.getInstance().isLoggable(LOG_TRAFFIC)) {
        String data = charBuffer.toString();
        AbstractLogger.getInstance().logMessageAt(LOG_TRAFFIC, encodedStrings[11] + data);
      }

      try {
        // A sender failure closes only this connection and is not passed on.
        connection.getSender().process(charBuffer);
      } catch (Exception e) {
        connection.close4();
        e.printStackTrace();
      }

      charBuffer.clear();
    }

    readBuffer.clear();
  }

  public void run() {
    long frequency = 1000L;

    // A failed select sleeps frequency ms and doubles it up to 300000, so the sleeps run 1000,
    // 2000, 4000 ... 256000, then 300000; any successful select resets it to 1000.
    while (runState.isGreen()) {
      try {    // High level exception wrapper
        int n = 0;
        try {
          n = selector.select();
          frequency = 1000L;
        }

        catch (Throwable e) {
          AbstractLogger.getInstance().logErrorAt(LOG_TRAFFIC, e);
          AbstractLogger.getInstance().logMessageAt(LOG_TRAFFIC, encodedStrings[8] + frequency + encodedStrings[10]);
          Thread.sleep(frequency);
          frequency *= 2;
          if (frequency > 300000L) frequency = 300000L;
        }

        // Nothing selected: reopen the selector and register the accept key again
        if (n < 1) {
          // Skipped once stop has turned the state red, so a stopping server does not get a new
          // selector.
          if (runState.isGreen()) {
            selector.close();
            selector = SelectorProvider.provider().openSelector();
            acceptKey = serverChannel.register(selector, SelectionKey.OP_ACCEPT);

          }
          continue;
        }

        try {    // Mid-level exception wrapper
          Set keys = selector.selectedKeys();
          Iterator iterator = keys.iterator();
          while (iterator.hasNext()) {
            // Get next key and remove from list
            SelectionKey key = (SelectionKey) iterator.next();
            // The selector never clears its selected-key set itself, so a key left there would be
            // handled again after the next select.
            iterator.remove();

            // Handle accept
            if (key.isAcceptable()) {
              ServerSocketChannel c = (ServerSocketChannel) key.channel();
              SocketChannel s = c.accept();
              s.configureBlocking(false);
              // The NioConnection attached here is what the read and write branches fetch back
              // from the key.
              SelectionKey k = s.register(selector, SelectionKey.OP_READ);
              k.attach(new NioConnection(s));
            } else if (key.isReadable()) {    // Handle read
              SelectableChannel c = (SelectableChannel) key.channel();
              NioConnection o = (NioConnection) key.attachment();
              if (c.isOpen()) {
                handleRead(o);
              } else o.close4();
            } else if (key.isWritable() && key.channel().isOpen()) {
              NioConnection o = (NioConnection) key.attachment();
              o.flush(key);
            }
          }
        }

        catch (IOException e) {
          AbstractLogger.getInstance().logErrorAt(LOG_TRAFFIC, e);
        } catch (NullPointerException e) {
          AbstractLogger.getInstance().logErrorAt(LOG_TRAFFIC, e);
        } catch (CancelledKeyException e) {
          AbstractLogger.getInstance().logErrorAt(LOG_TRAFFIC, e);
        } catch (Throwable e) {
          AbstractLogger.getInstance().logErrorAt(0, e);
        }
      }

      catch (IOException e) {
        AbstractLogger.getInstance().logErrorAt(LOG_NETWORK, e);
      } catch (NullPointerException e) {
        AbstractLogger.getInstance().logErrorAt(LOG_TRAFFIC, e);
      } catch (Throwable e) {
        AbstractLogger.getInstance().logErrorAt(0, e);
      }
    }

    // Turning the state green again is the signal stop waits for with waitGreen after it has
    // turned the state red.
    runState.setGreen();
    AbstractLogger.getInstance().logMessageAt(LOG_NETWORK, encodedStrings[9]);
    try {
      serverChannel.close();
    } catch (IOException e) {
      AbstractLogger.getInstance().logErrorAt(LOG_NETWORK, e);
    }
    try {
      selector.close();
    } catch (IOException e) {
      AbstractLogger.getInstance().logErrorAt(LOG_NETWORK, e);
    }
  }

  /**
   * Accept interest is registered before either thread starts, so the first select already covers
   * new clients.
   */
  public void start() throws Exception {
    acceptKey = serverChannel.register(selector, SelectionKey.OP_ACCEPT);
    writerThread.start();
    acceptThread.start();
    AbstractLogger.getInstance().logMessageAt(LOG_STARTUP, encodedStrings[0] + port);
  }

  /**
   * The writer thread is interrupted even when run has already stopped. Turning the state red ends
   * run's loop, the interrupt wakes a blocked select, and waitGreen(1500) waits on run before the
   * channel and selector are closed.
   */
  public void stop() {
    int i;
    writerThread.interrupt();
    if (runState.isGreen()) {
      runState.setRed();
      acceptThread.interrupt();
      i = 1500;
      runState.waitGreen(i);
      AbstractLogger.getInstance().logMessageAt(LOG_TRAFFIC, encodedStrings[1]);
      try {
        serverChannel.close();
      } catch (IOException e) {
        AbstractLogger.getInstance().logErrorAt(LOG_TRAFFIC, e);
      }
      try {
        selector.close();
      } catch (IOException e) {
        AbstractLogger.getInstance().logErrorAt(LOG_TRAFFIC, e);
      }
      AbstractLogger.getInstance().logMessageAt(LOG_TRAFFIC, encodedStrings[2]);
    }
  }

  private static char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 0x34);
    }
    return chars;
  }

  private static String fromXorChars(char[] chars) {
    char m;
    char[] buffer = chars;
    for (int i = 0, l = chars.length; i < l; i++) {
      switch(i % 5) {
        case 0:
          m = 0x37;
          break;
        case 1:
          m = 0x3b;
          break;
        case 2:
          m = 0x4c;
          break;
        case 3:
          m = 0x1f;
          break;
        default:
          m = 0x34;
      }
      buffer[i] = (char) (buffer[i] ^ m);
    }
    return new String(buffer).intern();
  }
}
