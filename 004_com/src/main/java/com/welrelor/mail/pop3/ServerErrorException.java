/*
 * Exception for replies the server refuses. It extends ProtocolException, so handlers of that type
 * catch it too, and its message is a fixed class-level prefix followed by the given text.
 */
package com.welrelor.mail.pop3;

public class ServerErrorException extends ProtocolException {
  
  /**
   * Computed once at class load and shared by every instance.
   */
  private static String prefix = decodeString(prepareChars(""));

  public ServerErrorException(String token) {
    super(prefix + token);
  }


    private static char[] prepareChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x79;
        }
        return chars;
    }
            
    private static String decodeString(final char[] chars) {
        for (int ctr = 0; ctr < chars.length; ctr++) {
            final int sub = (ctr % 5);
            chars[ctr] ^= (sub == 2 ? 0x02 : (sub == 1 ? 0x2a : (sub == 3 ? 0x3f : (sub == 4 ? 0x79 : 0x1d))));
        }
        return new String(chars).intern();
    }    
}
