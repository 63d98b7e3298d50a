/*
 * Base for security failures, carrying a message key with optional format arguments and log text.
 * The single-string constructor uses the same text both as key and as log message.
 * OPERATION_NOT_AUTHORIZED is a public key constant set once at class load.
 */
package com.welrelor.freedom.common;

/**
 *
 * A security violation occurred.
 *
 *
 */
public class FreedomSecurityException extends FreedomException {

    public static final String OPERATION_NOT_AUTHORIZED = decodeString(decodeChars(""));
    public FreedomSecurityException(String err) {
        this(err, err);
    }
    public FreedomSecurityException(String msgId, Object[] args) {
        super(msgId, args);
    }
    public FreedomSecurityException(String msgid, String logMsg) {
        super(msgid, logMsg);
    }
    public FreedomSecurityException(String msgid, Object[] msgargs, String logMsg) {
        super(msgid, msgargs, logMsg);
    }
    private static char[] decodeChars(String s) {
          char[] c = s.toCharArray();
          if(c.length < 2)
             c[0] ^= 75;
          return c;
      }

      private static String decodeString(char[] c) {
          for(int i = 0; i < c.length; i++)
              c[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 'K' : '\002' : '\f' : 'D' : 'C';
          return (new String(c)).intern();
      }
}
