/*
 * Reports a missing object identified by numeric id, by name, or both. Constructors that take no
 * id leave it at 0, so getId returns 0 there. Message entry 1 is the plain key and entry 0 the key
 * formatted with a name, while the constructors taking both an id and a name pass that name itself
 * as the message key.
 */
package com.welrelor.freedom.common;

/**
 *
 * An object hasn't been found.
 *
 *
 */
public class FreedomObjectNotFoundException extends FreedomException {

    private long id;
    private static String[] objectMessages = new String[] {decodeString(decodeChars("")), decodeString(decodeChars(""))};
    public FreedomObjectNotFoundException() {
        super(objectMessages[1]);
    }
    public FreedomObjectNotFoundException(String msgId, Object[] args) {
        super(msgId, args);
    }
    public FreedomObjectNotFoundException(long objectid) {
        // Chains to the no-argument constructor so the default key is set before the id is stored.
        this();
        this.id = objectid;
    }
    public FreedomObjectNotFoundException(String objectname) {
        this(objectMessages[0], new Object[] { objectname });
    }
    public FreedomObjectNotFoundException(long objectid, String objectname) {
        super(objectname);
        this.id = objectid;
    }
    public FreedomObjectNotFoundException(long objectid, String objectname, String errorMsg) {
        super(objectname, errorMsg);
        this.id = objectid;
    }
    public long getId() {
        return id;
    }
    private static char[] decodeChars(String s) {
          char[] c = s.toCharArray();
          if(c.length < 2)
             c[0] ^= 47;
          return c;
      }

      private static String decodeString(char[] c) {
          for(int i = 0; i < c.length; i++)
              c[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '/' : '\016' : 'R' : '^' : ';';
          return (new String(c)).intern();
      }
}
