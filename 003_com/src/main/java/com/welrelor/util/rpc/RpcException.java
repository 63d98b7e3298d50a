/*
 * An exception that carries a numeric category code and, optionally, a nested throwable. The
 * public constants name codes 1 to 9, and getCategoryName maps each code to an entry in a string
 * table built when the class loads. toString combines the message, the category name and the
 * nested throwable's stack trace. Callers read the code with getCode and the nested throwable with
 * getNested.
 */
package com.welrelor.util.rpc;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RpcException extends Exception
{
  private int code;
  /**
   * Kept in a separate field rather than passed to Exception, so getCause() still returns null and
   * only getNested exposes it.
   */
  private Throwable cause;
  public static final int ERROR_CODE_1 = 1;
  public static final int ERROR_CODE_2 = 2;
  public static final int ERROR_CODE_3 = 3;
  public static final int ERROR_CODE_4 = 4;
  public static final int ERROR_CODE_5 = 5;
  public static final int ERROR_CODE_6 = 6;
  public static final int ERROR_CODE_7 = 7;
  public static final int ERROR_CODE_8 = 8;
  public static final int ERROR_CODE_9 = 9;
  protected static final int ERROR_CODE_EXTRA = 20;
  public static boolean singleStep = false;

  public RpcException(String message, int errorCode) {
    super(message);
    this.code = errorCode;
  }

  /**
   * No message is set, so toString falls back to the default text held in messages[1].
   */
  public RpcException(Throwable exception, int errorCode) {
    this.code = errorCode;
    this.cause = exception;
  }

  public RpcException(int errorCode) {
    this.code = errorCode;
  }

  public int getCode() {
    return this.code;
  }

  public Throwable getNested() {
    return this.cause;
  }

  /**
   * Codes map to table positions out of order, for example code 4 to messages[8] and code 8 to
   * messages[11]. Any other code, including ERROR_CODE_EXTRA, falls through to messages[12].
   */
  protected String getCategoryName() {
    switch (getCode()) {
    case 1:
      return messages[7];
    case 2:
      return messages[10];
    case 3:
      return messages[6];
    case 4:
      return messages[8];
    case 5:
      return messages[4];
    case 6:
      return messages[9];
    case 7:
      return messages[13];
    case 8:
      return messages[11];
    case 9:
      return messages[5];
    }

    return messages[12];
  }

  public String toString()
  {
    // A null message is replaced with the default entry, so the output never contains the word
    // "null" for it.
    String message = getMessage();
    if (message == null) {
      message = messages[1];
    }
    // The layout is the prefix, the message, a separator and the category name. When a cause is
    // present, the cause's full printed stack trace follows between messages[0] and a closing
    // bracket.
    StringBuffer localStringBuffer = new StringBuffer(messages[3]);
    localStringBuffer.append(message);
    localStringBuffer.append(messages[2]);
    localStringBuffer.append(getCategoryName());
    if (this.cause != null)
    {
      // The stack trace is rendered into an in-memory StringWriter so it can be embedded in the
      // returned string instead of printed.
      StringWriter io = new StringWriter();
      PrintWriter localPrintWriter = new PrintWriter(io);
      this.cause.printStackTrace(localPrintWriter);
      String string = io.toString();
      localStringBuffer.append(messages[0]);
      localStringBuffer.append(string);
      localStringBuffer.append(']');
    }

    return localStringBuffer.toString();
  }

  private static char[] toXorChars(String string) {
    char[] arrayOfChar = string.toCharArray();
    if (arrayOfChar.length < 2) {
      arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x12));
    }
    return arrayOfChar;
  }

  // Reverses the XOR scrambling of string constants
  private static String xorDecode(char[] paramArrayOfChar) {
    // Uses the same index-modulo-5 XOR loop as the other rpc classes, but with this class's own
    // keys, so only this routine reproduces this table.
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      int n = 0;
      switch (i % 5) { case 0:
        n = 71; break;
      case 1:
        n = 89; break;
      case 2:
        n = 28; break;
      case 3:
        n = 77; break;
      default:
        n = 18; }
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ n));
    }
    return new String(paramArrayOfChar).intern();
  }

  /**
   * Entries are addressed by position from getCategoryName and toString, covering indices 0 to 13.
   * Reordering or removing an entry silently changes the text they produce.
   */
  private static String[] messages = {
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")) };
}
