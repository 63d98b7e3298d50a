/*
 * Error type for the bridge, carrying a numeric code through RemoteException. Codes 21 and 22 get
 * their own descriptions here, and every other code uses the parent's. The bridges throw it with
 * small codes: 1 for encoding or decoding failures, and 3 to 7 and 9 for dispatch, listener and
 * timeout cases. JsBridge also rebuilds it from a code received from the page.
 */
package com.welrelor.util.bridge;

import com.welrelor.util.remote.RemoteException;

public class BridgeException extends RemoteException {

  /**
   * Used when the page script returns a non-empty status string to JsBridge.
   */
  public static final int SCRIPT_ERROR = 21;
  /**
   * Used when the script call itself throws, or when an error code in a response cannot be parsed.
   */
  public static final int CALL_FAILED = 22; 
  public static int guardFlag;
  private static String [] messages = {
	decode(xorChars("")),
	decode(xorChars(""))};
	// -----------------------------------------------------------------------
  public BridgeException(String msg, int code) {
    super(msg, code);
  }
  // -----------------------------------------------------------------------
  public BridgeException(Throwable e, int code) {
    super(e, code);
  }
  // -----------------------------------------------------------------------
  public BridgeException(int code) {
    super(code);
  }
  // -----------------------------------------------------------------------
  protected String describeCode() {
    // The messages for 21 and 22 come from this class's string table. Other codes fall back to the
    // parent.
    switch (getCode()) {
      case SCRIPT_ERROR:
        return messages[0];
      case CALL_FAILED:
        return messages[1];
    }
    return super.describeCode();
  }
  // -------------------------------------------------------------------------
  private static char[] xorChars(String s1) {
    char[] xorC = s1.toCharArray();
    if (xorC.length < 2)
      xorC[0] ^= 0x79;
    return xorC;
  }
  // -------------------------------------------------------------------------
  private static String decode(char[] xorChars) {
    int n = 0x0;
    for (int i = 0x0,len = xorChars.length;i<len;i++) {
      int val = (int) xorChars[i];
      switch(i%0x5) {
      case 0x0:
        n=0x4e;
        xorChars[i] = (char) (val^n);
        break;
      case 0x1:
        n=0xc;
        xorChars[i] = (char) (val^n);
        break;
      case 0x2:
        n=0x10;
        xorChars[i] = (char) (val^n);
        break;
      case 0x3:
        n=0x2d;
        xorChars[i] = (char) (val^n);
        break;
      default:
        n=0x79;
        xorChars[i] = (char) (val^n);
        break;
      }
    }
    return new String(xorChars).intern();
  }
  // -------------------------------------------------------------------------
}
