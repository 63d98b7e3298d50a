/*
 * Pulls parsed XML requests off a blocking queue on its own thread and routes each one to a
 * visitor chosen by a string key. The key is normally the element name, but for one element name
 * it comes from the attribute value of a named child. Handler failures become error replies
 * through sendError, which either builds a separate notification element or rewrites the request
 * itself as an error and registers it.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.handler.NotifyHandler;
import com.welrelor.freedom.packet.ElementVisitor;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.oldutil.BlockingObjectQueue;
import com.welrelor.util.AbstractLogger;

import java.util.HashMap;

public class RequestDispatcher2 implements Runnable
{
  BlockingObjectQueue queue;
  /**
   * Maps a key to an ElementVisitor; registerHandler replaces any visitor already stored under the
   * same key.
   */
  HashMap handlers = new HashMap();
  ElementVisitor defaultHandler = new NotifyHandler();

  public RequestDispatcher2(BlockingObjectQueue queue) {
    this.queue = queue;
  }

  public void registerHandler(String key, ElementVisitor visitor) {
    handlers.put(key, visitor);
  }

  public void run()
  {
    int debugFlag = Connection2.debugFlag;
    while (true)
    {
      XmlElement request;
      try
      {
        try {
          request = (XmlElement)queue.take();
        }
        catch (InterruptedException ire) {
          AbstractLogger.getInstance().logMessage(2, encodedStrings[4]);
          return;
        }

        if (AbstractLogger.getInstance().isLoggable(16))
        {
          AbstractLogger.getInstance().logMessage(16, encodedStrings[3] + request.getDocument().getUserName() + encodedStrings[5] + request.toXml(null));
        }

        String key = request.getName();
        if (key.equals(encodedStrings[2]))
        {
          XmlElement requesttype = request.findChild(encodedStrings[1]);
          // If that child is missing, the key stays the element name, so a handler registered
          // under that name receives the request.
          if (requesttype == null && debugFlag == 0)
          {
            key = encodedStrings[2];
          }
          else
          {
            key = requesttype.getAttrValue();
            if (debugFlag != 0) {
              key = request.getName();
            }
          }
        }
        ElementVisitor handler = (ElementVisitor)handlers.get(key);

        // Unmatched keys with the given prefix fall back to NotifyHandler, and any other unmatched
        // request is dropped without a reply.
        if ((handler == null) && (key.startsWith(encodedStrings[0]))) {
          handler = defaultHandler;
        }
        if (handler != null)
        {
          try
          {
            handler.visit(request);
          }
          catch (ServiceException se)
          {
            // A 503 error is sent back without logging, while other codes are logged first. Any
            // non-service exception becomes a 500 reply.
            if (se.getCode() != 503) {
              AbstractLogger.getInstance().logException(16, se);
            }
            sendError(request, se);
          }
          catch (Exception e) {
            AbstractLogger.getInstance().logException(16, e);
            sendError(request, new ServiceException(500));
          }
        }
      }
      catch (Throwable e)
      {
        AbstractLogger.getInstance().logException(0, e);
      }
    }
  }

  /**
   * Both paths set the secondary attribute to the connection's resource and, when the connection
   * state is 4, set the primary attribute to its user key. A notify exception produces a new
   * element carrying the message and returns without touching the request. Otherwise the request
   * is reused in place, given an error child holding the message and the numeric code, and
   * registered.
   */
  private void sendError(XmlElement request, ServiceException se)
  {
    String resource = request.getDocument().getResource();
    if (se.isNotify()) {
      XmlElement cmd = new XmlElement(encodedStrings[6]);
      cmd.setSecondaryAttr(resource);
      cmd.setDocument(request.getDocument());
      if (request.getDocument().getState() == 4) {
        cmd.setPrimaryAttr(request.getDocument().getUserKey().toString());
      }
      cmd.getChildren().add(new XmlElement(encodedStrings[8], se.getMessage()));
      cmd.register();
      if (Connection2.debugFlag == 0) {
        return;
      }
    }

    request.setSecondaryAttr(resource);
    if (request.getDocument().getState() == 4) {
      request.setPrimaryAttr(request.getDocument().getUserKey().toString());
    }
    request.setTertiaryAttr(encodedStrings[7]);
    XmlElement error = new XmlElement(encodedStrings[7], se.getMessage());
    error.setAttribute(encodedStrings[9], Integer.toString(se.getCode()));
    error.setParent(request);
    request.register();
  }


private static char[] toXorChars (String compressed)
{
  char[] raw = compressed.toCharArray();
  if (raw.length < 2) {
    raw [0] ^= 0x3a;
  }
  return raw;
}

private static String xorDecode(char[] raw)
{
  /* XOR decode */
  char[] result = raw;
  for(int i = 0, len=raw.length; i<len; ++i)
    result[i] ^= 
      ((byte)"caxH:".charAt (i % 5));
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
  xorDecode (toXorChars(""))
};
}
