/*
 * Drains outgoing elements from a blocking queue on its own thread and writes each one's text to
 * the connection it belongs to. A SocketConnection takes the text directly, and any other
 * connection is treated as a ChannelConnection and sent the text as encoded bytes. Write failures
 * close the connection, and an interrupt while waiting ends the thread.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.packet.Documented;
import com.welrelor.oldutil.BlockingObjectQueue;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;

public class ResponseWriter implements Runnable
{
  BlockingObjectQueue queue;

  public ResponseWriter(BlockingObjectQueue queue) {
    this.queue = queue;
  }

  public void run()
  {
    int debugFlag = Connection2.debugFlag;
    Connection2 chan = null;
    while (true)
    {
      try {
        // Reset on every pass so that a failure before getDocument cannot close the previous
        // item's connection.
        chan = null;
        Documented documented = null;
        
        try {
          documented = (Documented)queue.take();
        }
        catch (InterruptedException ire) {
          AbstractLogger.getInstance().logMessage(16, encodedStrings[3]);
          return;
        }
        
        chan = documented.getDocument();

        String txt = documented.toString();
        if (AbstractLogger.getInstance().isLoggable(16)) {
          AbstractLogger.getInstance().logMessage(16, encodedStrings[2] + chan.getUserName() + encodedStrings[1] + txt);
        }
        if ((chan instanceof SocketConnection)) {
          SocketConnection schan = (SocketConnection)chan;
          schan.writeText(txt);
          if (debugFlag == 0) continue;
        }
        // Reached only for connections that are not a SocketConnection. Any other type fails this
        // cast, and the Throwable branch then logs it and closes the connection.
        ChannelConnection schan = (ChannelConnection)chan;
        schan.sendBytes(txt.getBytes(encodedStrings[0]));
      }
      catch (IOException ioe)
      {
        if (chan != null) {
          int state = chan.getState();
          // In states 1 and 5 an I/O error is ignored, with no log and no close. Any other state
          // logs the error and closes the connection, swallowing errors from close2.
          if (state != 1 && state != 5) {
            AbstractLogger.getInstance().logException(16, ioe);
            try {
              chan.close2();
            } catch (Exception e) {
            }
          }
        }
      } catch (Throwable e) {
        AbstractLogger.getInstance().logException(0, e);
        if (chan != null) {
          try {
            chan.close2();
          } catch (Exception e2) {
          }
        }
      }
    }
  }


private static char[] toXorChars (String compressed)
{
  char[] raw = compressed.toCharArray();
  if (raw.length < 2) {
    raw [0] ^= 0x30;
  }
  return raw;
}

private static String xorDecode(char[] raw)
{
  /* XOR decode */
  char[] result = raw;
  for(int i = 0, len=raw.length; i<len; ++i)
    result[i] ^= 
      ((byte)"\u0011rhk0".charAt (i % 5));
  return new String(raw).intern();
}

private static String[] encodedStrings = {
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
};
}
