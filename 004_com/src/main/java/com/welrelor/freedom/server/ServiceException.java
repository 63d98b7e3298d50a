/*
 * A checked exception carrying a numeric status code, which uses HTTP status numbers, and an
 * optional notify flag. Each code maps to a fixed description in a static table filled when the
 * class loads. getMessage puts that description and a separator before the reason text. A code
 * missing from the table has a null description.
 */
package com.welrelor.freedom.server;

import java.util.HashMap;

public class ServiceException extends Exception {
  public static final int FOUND               = 302;
  public static final int BAD_REQUEST         = 400;
  public static final int UNAUTHORIZED        = 401;
  public static final int PAYMENT_REQUIRED    = 402;
  public static final int FORBIDDEN           = 403;
  public static final int NOT_FOUND           = 404;
  public static final int METHOD_NOT_ALLOWED  = 405;
  public static final int NOT_ACCEPTABLE      = 406;
  public static final int PROXY_AUTH_REQUIRED = 407;
  public static final int REQUEST_TIMEOUT     = 408;
  public static final int CONFLICT            = 409;
  public static final int INTERNAL_ERROR      = 500;
  public static final int NOT_IMPLEMENTED     = 501;
  public static final int BAD_GATEWAY         = 502;
  public static final int SERVICE_UNAVAILABLE = 503;
  public static final int GATEWAY_TIMEOUT     = 504;

  /**
   * Keyed by Integer code; filled once in the static block and only read afterwards.
   */
  private static HashMap messages;

  static {
    messages = new HashMap();
    messages.put(new Integer(FOUND),               unmask(toMaskedChars("")));
    messages.put(new Integer(BAD_REQUEST),         unmask(toMaskedChars("")));
    messages.put(new Integer(UNAUTHORIZED),        unmask(toMaskedChars("")));
    messages.put(new Integer(PAYMENT_REQUIRED),    unmask(toMaskedChars("")));
    messages.put(new Integer(FORBIDDEN),           unmask(toMaskedChars("")));
    messages.put(new Integer(NOT_FOUND),           unmask(toMaskedChars("")));
    messages.put(new Integer(METHOD_NOT_ALLOWED),  unmask(toMaskedChars("")));
    messages.put(new Integer(NOT_ACCEPTABLE),      unmask(toMaskedChars("")));
    messages.put(new Integer(PROXY_AUTH_REQUIRED), unmask(toMaskedChars("")));
    messages.put(new Integer(REQUEST_TIMEOUT),     unmask(toMaskedChars("")));
    messages.put(new Integer(CONFLICT),            unmask(toMaskedChars("")));
    messages.put(new Integer(INTERNAL_ERROR),      unmask(toMaskedChars("")));
    messages.put(new Integer(NOT_IMPLEMENTED),     unmask(toMaskedChars("")));
    messages.put(new Integer(BAD_GATEWAY),         unmask(toMaskedChars("")));
    messages.put(new Integer(SERVICE_UNAVAILABLE), unmask(toMaskedChars("")));
    messages.put(new Integer(GATEWAY_TIMEOUT),     unmask(toMaskedChars("")));
  }

////////////////////////////////////////////////////////////////////////////////
//
// Instance variables
//
////////////////////////////////////////////////////////////////////////////////

  private int code;
  /**
   * False unless set through the three-argument constructor.
   */
  private boolean notify;

////////////////////////////////////////////////////////////////////////////////
//
// API
//
////////////////////////////////////////////////////////////////////////////////

  public ServiceException(int _code,String _reason) {
    super(_reason);
    code = _code;
  }

  public ServiceException(int _code,String _reason,boolean _notify) {
    this(_code,_reason);
    notify = _notify;
  }

  /**
   * Creates the exception with an empty reason, so getMessage shows only the description and the
   * separator.
   */
  public ServiceException(int _code) {
    super("");
    code = _code;
  }

  /**
   * Builds the description, the separator, then the reason. For an unlisted code such as 418 with
   * reason "x", StringBuffer writes "null" for the missing description, followed by the separator
   * and "x".
   */
  public String getMessage() {
    StringBuffer error = new StringBuffer();
    error.append(getDescription());
    error.append(separator);
    error.append(super.getMessage());
    return error.toString();
  }

  public int getCode() {
    return code;
  }

  public String getDescription() {
    // A freshly boxed Integer still finds the entry, because HashMap compares keys with equals,
    // not by identity.
    return (String)messages.get(new Integer(getCode()));
  }

  public boolean isNotify() {
    return notify;
  }

////////////////////////////////////////////////////////////////////////////////
//
// Static
//
////////////////////////////////////////////////////////////////////////////////

  private static String separator;

  static {
    // Computed once, when the class loads, and used by every getMessage call.
    separator = ServiceException.unmask(toMaskedChars(""));
  }

  /**
   * XORs each char with a key that cycles through five values by index mod 5, then interns the
   * result.
   */
  private static String unmask(char[] chars) {
    for(int i = 0, length = chars.length; i < length; i++) {
      int xor;
      switch(i % 5) {
        case 0 : {
          xor = 45;
          break;
        }
        case 1 : {
          xor = 48;
          break;
        }
        case 2 : {
          xor = 72;
          break;
        }
        case 3 : {
          xor = 75;
          break;
        }
        default : {
          xor = 109;
        }
      }
      chars[i] = (char)(chars[i] ^ xor);
    }

    return (new String(chars)).intern();
  }

  private static char[] toMaskedChars(String string) {
    char[] tmp = string.toCharArray();
    if (tmp.length < 2) {
      tmp[0] = (char)(tmp[0] ^ 109);
    }

    return tmp;
  }
}
