/*
 * Denies an operation under one fixed message key through FreedomSecurityException, whose
 * single-argument constructor also uses that key as log text; the string form then passes the
 * caller's detail to setLogMsg.
 */
package com.welrelor.freedom.common;

/**
 * The current operation is not authorized.
 */
public class FreedomOperationNotAuthorizedException extends FreedomSecurityException {

    private static String operationNotAuthorizedMessage = decodeString(decodeChars(""));
    public FreedomOperationNotAuthorizedException() {
        super(operationNotAuthorizedMessage);
    }
    public FreedomOperationNotAuthorizedException(String logMsg) {
        this();
        setLogMsg(logMsg);
    }
    private static char[] decodeChars(String s) {
          char[] c = s.toCharArray();
          if(c.length < 2)
             c[0] ^= 109;
          return c;
      }

      private static String decodeString(char[] c) {
          for(int i = 0; i < c.length; i++)
              c[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 'm' : '\022' : '\007' : '\037' : 'V';
          return (new String(c)).intern();
      }
}
