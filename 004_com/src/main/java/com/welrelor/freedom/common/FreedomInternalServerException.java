/*
 * Reports an internal server failure under a fixed default message key unless the caller supplies
 * one, with any extra detail passed on as log text. When built from a Throwable it keeps the cause
 * in a field, readable through getException, until clearException sets it back to null.
 */
package com.welrelor.freedom.common;

/**
 *
 * An internal server error occurred.
 *
 *
 */
public class FreedomInternalServerException extends FreedomException {

    private static final String defaultMsg = decodeString(decodeChars(""));
    private Throwable exception;

    public FreedomInternalServerException() {
        super(defaultMsg);
    }

    public FreedomInternalServerException(String logMsg) {
        super(defaultMsg, logMsg);
    }

    public FreedomInternalServerException(String err, String logMsg) {
        super(err, logMsg);
    }

    /**
     * Calls e.getMessage() first, so e must not be null; the cause's message, which may itself be
     * null, becomes the log text.
     */
    public FreedomInternalServerException(Throwable e) {
        super(defaultMsg, e.getMessage());
        this.exception = e;
    }

    public Throwable getException() {
        return exception;
    }

    public void clearException() {
        exception = null;
    }

    private static char[] decodeChars(String s) {
          char[] c = s.toCharArray();
          if(c.length < 2)
             c[0] ^= 30;
          return c;
      }

      private static String decodeString(char[] c) {
          for(int i = 0; i < c.length; i++)
              c[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '\036' : 'u' : '*' : '8' : '8';
          return (new String(c)).intern();
      }
}
