/*
 * Receives calls from the page's script, runs them on registered Java services and sends the
 * results back through a script function. enqueue decodes a hex string into a Request, attaches
 * the caller's token and callback values, and puts it on messageQueue. One daemon DispatchThread,
 * started by the constructor, takes each item, tells the optional listener, invokes the named
 * service method by reflection, and passes the value, an error-code string or the thrown exception
 * to sendResult. close puts the bridge itself on the queue, which the thread treats as the signal
 * to exit.
 */
package com.welrelor.util.bridge;

import com.welrelor.oldutil.BlockingObjectQueue;
import com.welrelor.util.remote.Service;
import com.welrelor.util.remote.ServiceHost;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import netscape.javascript.JSObject;

public class AppletBridge implements Marker, ServiceHost {

  private Applet applet;
  private MessageHandler listener;
  private String callbackName = strings[1];
  /**
   * Shared between enqueue, which runs on the caller's thread, and the dispatch thread. It holds
   * Requests, plus the bridge itself as the stop item.
   */
  BlockingObjectQueue messageQueue = new BlockingObjectQueue();
  /**
   * Maps target names from requests to services. A later register with the same name replaces the
   * earlier service.
   */
  private Hashtable handlers = new Hashtable();
  private static String [] strings = {
	xorToString(toXorChars("")),
	xorToString(toXorChars("")),
  };
  // -----------------------------------------------------------------------
  public AppletBridge(Applet applet) {
    this.applet = applet;
    // The thread starts here, so it can already be waiting on messageQueue before register or
    // setListener are called. A request handled before its target is registered fails with code 3.
    new DispatchThread(this).start();
  }
  // -----------------------------------------------------------------------
  public void setListener(MessageHandler listener) {
    this.listener = listener;
  }
  // -----------------------------------------------------------------------
  public void register(String name, Service service) {
    handlers.put(name, service);
  }
  // -----------------------------------------------------------------------
  public void close() {
    // Any item that is not a Request ends the dispatch loop when it is taken.
    messageQueue.put(this);
  }
  // -----------------------------------------------------------------------
  private void notifyListener(Request request) throws Exception {
    // A listener failure becomes code 7 and is thrown before invokeHandler runs. The service
    // method is then skipped and the page receives the error code instead.
    if (listener != null) {
      try {
        listener.handle(request);
      } catch (Exception e1) {
        throw new BridgeException(e1.getMessage(), 7);
      }
    }
  }
  // -----------------------------------------------------------------------
  public void enqueue(
    String token, 
    String callbackId, 
    String callbackArg, 
    String request) {
    try {
      // Decoding failures are only printed below. Nothing is queued, so the page gets no callback
      // for a malformed request.
      Request r = deserialize(request);
      r.setToken(token);
      r.setCallbackId(callbackId);
      r.setCallbackArg(callbackArg);
      messageQueue.put(r);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
  // -----------------------------------------------------------------------
  private void sendResult(Request request, Object value) {
    try {
      // Calls the page function named by callbackName with the callback id, the callback argument
      // and the hex-encoded value, so the script can match the result to its call. Any failure
      // here, including a value that cannot be serialized, is printed and the result is dropped.
      JSObject window = JSObject.getWindow(applet);
      Object[] args = new Object[3];
      args[0] = request.getCallbackId();
      args[1] = request.getCallbackArg();
      args[2] = serialize(value);
      window.call(callbackName, args);
    } catch (Exception e2) {
      e2.printStackTrace();
    }
  }
  // -----------------------------------------------------------------------
  private Object invokeHandler(Request request) throws BridgeException {

    int guard = BridgeException.guardFlag;
    String targetName = request.getTarget();
    String methodName = request.getMethod();
    Object[] requestArgs = request.getArgs();
    int len = requestArgs.length;

    // The caller's token always goes first. Every service method reached this way must therefore
    // take the token as its first parameter, followed by the request's arguments.
    Object[] args = new Object[len + 1];
    args[0] = request.getToken();

    for (int i = 0; i < len; i++) {
      args[i + 1] = requestArgs[i];
      if (guard != 0) {
        break;
      }
    }
    Service service = (Service) handlers.get(targetName);
    if (service == null) {
      // An unknown target name gives code 3.
      throw new BridgeException(3);
    }
    // Methods with the requested name are tried in the order getMethods returns them. When the
    // argument count or types do not fit, invoke throws IllegalArgumentException and the loop
    // moves on to the next method. If none fits, code 4 is thrown.
    Method methods[] = service.getClass().getMethods();
    for (int i = 0; i < methods.length; i++) {

      Method current = methods[i];
      String name = current.getName();

      if (methodName.equals(name)) {
        try {
          try {
            return current.invoke(service, args);
          } catch (InvocationTargetException ite) {
            // An exception thrown inside the service is returned, not thrown, so it is serialized
            // and sent to the page as the result. unwrapException decides what is sent.
            Throwable t = ite.getTargetException();
            return unwrapException(t);
          } catch (IllegalAccessException iae) {
            // An inaccessible method gives code 5.
            throw new BridgeException(5);
          }
        } catch (IllegalArgumentException iae) {
          //Matching method not found, continue;
        }
      }
      if (guard != 0) {
        break;
      }
    }
    throw new BridgeException(4);
  }
  // -----------------------------------------------------------------------
  private void checkHeader(InputStream in) throws BridgeException, IOException {
    // Every encoded message starts with the two bytes 0xda 0xd1. Anything else is rejected with
    // code 1 before object decoding begins.
    byte b1 = (byte) in.read();
    byte b2 = (byte) in.read();
    if (b1 != (byte) 0xda || b2 != (byte) 0xd1) {
      throw new BridgeException(strings[0],1);
    }
  }
  // -----------------------------------------------------------------------
  protected Throwable unwrapException(Throwable t) {
      // A subclass may override this to replace or wrap the exception that is returned to the
      // page. This version passes it through unchanged.
      return t;
  }
  // -----------------------------------------------------------------------
  private String serialize(Object value) throws BridgeException {
    try {
      HexOutputStream output = new HexOutputStream();
      // The output is the header that checkHeader expects, followed by a Java serialization
      // stream, all written as uppercase hex text.
      output.write((byte) 0xda);
      output.write((byte) 0xd1);
      ObjectOutputStream oos = new ObjectOutputStream(output);
      oos.writeObject(value);
      oos.flush();
      output.close();
      return output.toHexString();
    } catch (Exception e1) {
      throw new BridgeException(e1, 1);
    }
  }
  // -----------------------------------------------------------------------
  private Request deserialize(String request) throws BridgeException {

    int guard = BridgeException.guardFlag;
    try {
      HexInputStream input = new HexInputStream(request);
      checkHeader(input);
      // One byte after the header gives the argument count, 0 to 255. The target name, the method
      // name and that many objects follow. If the text ends here, read returns -1, and new
      // Object[-1] fails and is reported as code 1.
      int argCount = input.read();
      ObjectInputStream ois = new ObjectInputStream(input);
      // The ServiceHost filter is applied to every object read from the page's data.
      ois.setObjectInputFilter(CALL_FILTER);

      // A target or method name that is not a String fails the cast and is reported as code 1.
      String targetName = (String) ois.readObject();
      String methodName = (String) ois.readObject();
      Object[] args = new Object[argCount];

      for (int i = 0; i < argCount; i++) {
        args[i] = ois.readObject();
        if (guard != 0) {
          break;
        }
      }
      ois.close();
      input.close();

      return new Request(targetName, methodName, args);

    } catch (Exception e1) {
      throw new BridgeException(e1, 1);
    }
  }
  // -------------------------------------------------------------------------
  private static char[] toXorChars(String s1) {
    char[] xorC = s1.toCharArray();
    if (xorC.length < 2)
      xorC[0] ^= 0x5b;
    return xorC;
  }
  // -------------------------------------------------------------------------
  private static String xorToString(char[] xorChars) {
    int n = 0x0;
    for (int i = 0x0,len = xorChars.length;i<len;i++) {
      int val = (int) xorChars[i];
      switch(i%0x5) {
      case 0x0:
        n=0x7d;
        xorChars[i] = (char) (val^n);
        break;
      case 0x1:
        n=0x10;
        xorChars[i] = (char) (val^n);
        break;
      case 0x2:
        n=0x43;
        xorChars[i] = (char) (val^n);
        break;
      case 0x3:
        n=0x4a;
        xorChars[i] = (char) (val^n);
        break;
      default:
        n=0x5b;
        xorChars[i] = (char) (val^n);
        break;
      }
    }
    return new String(xorChars).intern();
  }
  // -------------------------------------------------------------------------
  private static class DispatchThread extends Thread {

    private final AppletBridge owner;
    private static String [] strings = {
  	xorToString(toXorChars("")),
  	xorToString(toXorChars("")),
    };
    // -----------------------------------------------------------------------
    DispatchThread(AppletBridge owner) {
      // The thread name is a fixed prefix plus the current time, so bridges created at different
      // moments get distinct names.
      super(strings[0]+System.currentTimeMillis());
      this.owner = owner;
      // Being a daemon, a waiting dispatch thread does not keep the JVM alive.
      this.setDaemon(true);
    }
    // -----------------------------------------------------------------------
    public void run() {

      Object obj;
      Request request;

      while (true) {

        obj = null;
        request = null;

        try {

          // Blocks until enqueue or close supplies an item. An interrupt ends the thread.
          obj = owner.messageQueue.take();

          if (obj instanceof Request) {
            request = (Request) obj;
            owner.notifyListener(request);
            obj = owner.invokeHandler(request);
          } else {
            // This is the stop item put by close.
            return;
          }
        } catch (BridgeException be) {
          be.printStackTrace();
          // A bridge error is sent to the page as text: a fixed prefix followed by the number. For
          // example, code 4 for an unmatched method becomes the prefix plus "4".
          obj =  strings[1]+be.getCode();
        } catch (InterruptedException e1) {
          return;
        } catch (Throwable t) {
          // Any other failure is sent as the Throwable itself and is serialized like a normal
          // result.
          obj = t;
        }
        // hand the result, error code or exception back to the page
        if (request != null) {
          owner.sendResult(request, obj);
        }
      }
    }
    // -------------------------------------------------------------------------
    private static char[] toXorChars(String s1) {
      char[] xorC = s1.toCharArray();
      if (xorC.length < 2)
        xorC[0] ^= 0x2b;
      return xorC;
    }
    // -------------------------------------------------------------------------
    private static String xorToString(char[] xorChars) {
      int n = 0x0;
      for (int i = 0x0,len = xorChars.length;i<len;i++) {
        int val = (int) xorChars[i];
        switch(i%0x5) {
        case 0x0:
          n=0x16;
          xorChars[i] = (char) (val^n);
          break;
        case 0x1:
          n=0x35;
          xorChars[i] = (char) (val^n);
          break;
        case 0x2:
          n=0x26;
          xorChars[i] = (char) (val^n);
          break;
        case 0x3:
          n=0x7f;
          xorChars[i] = (char) (val^n);
          break;
        default:
          n=0x2b;
          xorChars[i] = (char) (val^n);
          break;
        }
      }
      return new String(xorChars).intern();
    }
    // -------------------------------------------------------------------------
  }
  
}
