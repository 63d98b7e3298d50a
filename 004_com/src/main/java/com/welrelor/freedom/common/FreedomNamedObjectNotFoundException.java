/*
 * Reports that an object looked up by name was not found. The no-argument form uses message entry
 * 1 alone, while the named form uses entry 0 with the name as its single format argument and also
 * keeps the name for getName, which stays null otherwise.
 */
package com.welrelor.freedom.common;

/**
 *
 * A `named' object name hasn't been found.
 *
 *
 */
public class FreedomNamedObjectNotFoundException extends FreedomException {

    private String name;
    private static String[] namedObjectMessages = new String[] {decodeString(decodeChars("")), decodeString(decodeChars(""))};
    public FreedomNamedObjectNotFoundException() {
        super(namedObjectMessages[1]);
    }
    public FreedomNamedObjectNotFoundException(String objectname) {
        super(namedObjectMessages[0], new Object[] { objectname });
        name = objectname;
    }
    public String getName() {
        return name;
    }
    private static char[] decodeChars(String s) {
          char[] c = s.toCharArray();
          if(c.length < 2)
             c[0] ^= 1;
          return c;
      }

      private static String decodeString(char[] c) {
          for(int i = 0; i < c.length; i++)
              c[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '\001' : '\f' : '\004' : '\023' : '|';
          return (new String(c)).intern();
      }
}
