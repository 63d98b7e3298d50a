/*
 * Sends calls from Java to the page's script and waits for their results. invoke15 checks the
 * names and hex-encodes the target, method and arguments in the format AppletBridge reads. It then
 * calls a script function with the session secret, scope name and session key, and the script must
 * return an empty string to accept the call. The result arrives separately when the page calls
 * cancel with a response string. invokeScript takes that string from responseQueue within
 * timeoutMillis and decodes it into a value to return or an exception to throw.
 */
package com.welrelor.util.bridge;

import com.welrelor.oldutil.BlockingObjectQueue;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.remote.ServiceHost;
import com.welrelor.util.remote.Transport2;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import netscape.javascript.JSObject;

public class JsBridge implements Transport2, Marker {

  private Applet applet;
  private String sessionKey;
  private String sessionSecret;
  private String scopeName;
  /**
   * Default name of the script function. setCallbackName replaces it.
   */
  private String callbackName = strings[3];
  private long timeoutMillis;
  /**
   * Filled only by cancel and drained only by invokeScript.
   */
  private BlockingObjectQueue responseQueue = new BlockingObjectQueue();
  private static String [] strings = {
	xorToString(toXorChars("")),
	xorToString(toXorChars("")),
	xorToString(toXorChars("")),
	xorToString(toXorChars("")),
  };
  // -----------------------------------------------------------------------
  public JsBridge(Applet applet, String sessionKey, long timeoutMillis, String sessionSecret, String scopeName) {
    int guard = BridgeException.guardFlag;
    this.applet = applet;
    this.sessionKey = sessionKey;
    this.timeoutMillis = timeoutMillis;
    this.sessionSecret = sessionSecret;
    this.scopeName = scopeName;
    if (AbstractLogger.guardCounter != 0) {
      guard++;
      BridgeException.guardFlag = guard;
    }
  }
  // -----------------------------------------------------------------------
  public void start() throws Exception {
  }
  // -----------------------------------------------------------------------
  public void stop() {
	// After stop, later calls pass a null secret and scope to the script.
	sessionSecret = null;
	scopeName = null;
  }
  // -----------------------------------------------------------------------
  public void setCallbackName(String name) {
    this.callbackName = name;
  }
  // -----------------------------------------------------------------------
  public Object invoke15(String targetName, String methodName, Object[] args) throws Exception {
    return invokeScript(targetName, methodName, args);
  }
  // -----------------------------------------------------------------------
  private Object invokeScript(
    String targetName,
    String methodName,
    Object[] args) throws Exception {
    
    if (targetName == null || methodName == null) {
      // A missing target or method name gives code 6.
      throw new BridgeException(strings[1], 6);
    }
    JSObject window = JSObject.getWindow(applet); 
    Object[] callbackArgs = new Object[4];
    callbackArgs[0] = sessionSecret;
    callbackArgs[1] = scopeName;
    callbackArgs[2] = sessionKey;
    callbackArgs[3] = encodeRequest(targetName, methodName, args);
    String errorMsg;
    try {
      // If the script call throws, the failure becomes CALL_FAILED.
      errorMsg = (String) window.call(callbackName, callbackArgs);
    } catch (Exception e1) {
      throw new BridgeException(e1, BridgeException.CALL_FAILED);
    }
    // A non-empty returned string means the script refused the call. It becomes SCRIPT_ERROR, and
    // no response is awaited.
    if (!errorMsg.equals(""))
      throw new BridgeException(BridgeException.SCRIPT_ERROR);
    // Waits up to timeoutMillis. Null means nothing arrived in time, which becomes code 9.
    Object value = responseQueue.poll(this.timeoutMillis);
    if (value == null) {
      throw new BridgeException(9);
    }
    value = this.parseResponse((String) value);
    // An error-code response and a serialized exception both come back as Exception values and are
    // thrown here.
    if (value instanceof Exception)
      throw (Exception) value;
    return value;
  }
  // -----------------------------------------------------------------------
  public void cancel(String output) {
    // This is where the page delivers a response: the string is queued for the waiting
    // invokeScript.
    this.responseQueue.put(output);
  }
  // -----------------------------------------------------------------------
  private void checkHeader(InputStream in) throws BridgeException, IOException {
    byte b1 = (byte) in.read();
    byte b2 = (byte) in.read();
    if (b1 != (byte) 0xda || b2 != (byte) 0xd1) {
      throw new BridgeException(strings[2],1);
    }
  }
  // -----------------------------------------------------------------------
  private Object parseResponse(String data) throws BridgeException {
    
    Object rc = null;
    
    // A response starting with the error prefix carries a numeric code after it. For example, the
    // prefix plus "4" becomes BridgeException(4), while an unparsable number gives CALL_FAILED.
    // The exception is returned, not thrown.
    if (data.startsWith(strings[0])) {
      
      // It's an error code
      data = data.substring(strings[0].length());
      try {
        int code = Integer.parseInt(data);
        rc = new BridgeException(code);
      } catch (Exception e1) {
        rc = new BridgeException(e1, BridgeException.CALL_FAILED);
      }
    } else {
      // It's a real object
      try {
        HexInputStream input = new HexInputStream(data);
        this.checkHeader(input);
        ObjectInputStream oin = new ObjectInputStream(input);
        // Uses the same filter that AppletBridge applies to incoming calls.
        oin.setObjectInputFilter(ServiceHost.CALL_FILTER);
        rc = oin.readObject();
        oin.close();
      } catch (BridgeException be) {
        throw be;
      } catch (Exception e1) {
        throw new BridgeException(e1, 1);
      }
    }
    return rc;
  }
  // -----------------------------------------------------------------------
  private String encodeRequest(String targetName, String methodName, Object[] args) throws BridgeException {

    int guard = BridgeException.guardFlag;
    try {

      HexOutputStream output = new HexOutputStream();

      // A null args array is sent as zero arguments.
      int argCount = args == null ? 0 : args.length;

      // Bridge header: 2 bytes + arg count
      output.write((byte) 0xda);
      output.write((byte) 0xd1);
      // The count is written as one byte and read back unsigned, so it must stay within 0 to 255
      // to arrive unchanged. For example, 300 arguments would be read as 44 (300 - 256).
      output.write((byte) argCount);

      ObjectOutputStream oout = new ObjectOutputStream(output);
      oout.writeObject(targetName);
      oout.writeObject(methodName);

      for (int i = 0; i < argCount; i++) {
        oout.writeObject(args[i]);
        if (guard != 0) {
          break;
        }
      }
      oout.flush();
      output.close();

      return output.toHexString();

    } catch (Exception e1) {
      throw new BridgeException(e1, 1);
    }
  }
  // -------------------------------------------------------------------------
  private static char[] toXorChars(String s1) {
    char[] xorC = s1.toCharArray();
    if (xorC.length < 2)
      xorC[0] ^= 6;
    return xorC;
  }
  // -------------------------------------------------------------------------
  private static String xorToString(char[] xorChars) {
    int n = 0x0;
    for (int i = 0x0,len = xorChars.length;i<len;i++) {
      int val = (int) xorChars[i];
      switch(i%0x5) {
      case 0x0:
        n=0x24;
        xorChars[i] = (char) (val^n);
        break;
      case 0x1:
        n=0x44;
        xorChars[i] = (char) (val^n);
        break;
      case 0x2:
        n=0x41;
        xorChars[i] = (char) (val^n);
        break;
      case 0x3:
        n=0x45;
        xorChars[i] = (char) (val^n);
        break;
      default:
        n=0x6;
        xorChars[i] = (char) (val^n);
        break;
      }
    }
    return new String(xorChars).intern();
  }
  // -------------------------------------------------------------------------
}
