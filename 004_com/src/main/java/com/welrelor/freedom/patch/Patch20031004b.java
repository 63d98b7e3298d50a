/*
 * Walks every user domain, looks up its account, and makes one invoke7 call per domain with that
 * account's user key and the boxed domain id. If Patch20031004 set rowFound, it also stores two
 * user class definitions with class id 88 through invoke6. The second definition's permission list
 * holds all six entries of the first and ten more. The string table fills in the service names,
 * the class names and the permissions. PatchDbUtil.stopEarly changes the loop: with it true, a
 * failed account lookup does not skip the domain, and the loop stops after the first domain.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.util.AbstractLogger;

import java.util.Iterator;

public class Patch20031004b
  implements com.welrelor.freedom.patch.Patch
{
  /**
   * Twenty-two entries, covering the log message, service and method names, class names and
   * permission names used below.
   */
  private static String[] strings;
  
  /**
   * For every domain with an account, makes one call for that account and,
   * if {@link Patch20031004} found a row, stores two user class definitions
   * (class id 88) for it. Domains whose account lookup fails are skipped.
   */
  public void apply(ServerContext ccx)
    throws Exception
  {
    // Read once so that the whole loop uses the same value.
    boolean stopEarly = PatchDbUtil.stopEarly;
    AbstractLogger sc = ccx.getRegistry();
    sc.logMessage(1, strings[15]);
    for (Iterator ite1 = ccx.getServerConfig().domainIterator(); ite1.hasNext();) {
      UserDomain ud = (UserDomain) ite1.next();
      UserAccount ua = null;
      try {
        ua = ccx.getServerConfig().findAccount(ud.getId());
      } catch (LogicException ex) {
        // With stopEarly false, a domain whose account lookup throws LogicException is skipped.
        if (!stopEarly)
          continue;
      }
      // Boxed once and reused by every call made for this domain.
      Long domainId = new Long(ud.getId());
      
      ccx.invoke7(strings[1], strings[3], ua.getUserKey(), domainId);
      // Static flag set only by Patch20031004.apply. If that patch did not run in this JVM, or
      // found no row, no class definitions are stored.
      if (Patch20031004.rowFound) {
        UserClassDatum ucd_k = new UserClassDatum(88L, strings[21], 
          new String[] {strings[8], strings[16], strings[14], strings[20],
            strings[0], strings[10]});
        ccx.invoke6(strings[1], strings[6], ua.getUserKey(), 
          domainId, ucd_k);
        
        // The same class id 88 and service call as above, under a different name (strings[5]) and
        // with a 16-entry permission list.
        ucd_k = new UserClassDatum(88L, strings[5], 
          new String[] {strings[17], strings[8], strings[12], strings[2],
            strings[9], strings[4], strings[13], strings[11], strings[19],
            strings[18], strings[7], strings[16], strings[14], strings[20],
            strings[0], strings[10]});
        ccx.invoke6(strings[1], strings[6], ua.getUserKey(), 
          domainId, ucd_k);
      }
      // With stopEarly true, only the first domain from the iterator is handled.
      if (stopEarly)
        break;
    }
  }
  
  static {
    strings = new String[] {
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")) };
  }
  
  private static char[] toKeyedChars(String binstring) {
    char[] keyed = binstring.toCharArray();
    if (keyed.length < 2)
      keyed[0] ^= 0x2F;
    return keyed;
  }
  
  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decrypt(char[] data) {
    int i = 0;
    int length = data.length;
    while (i < length) {
      int key;
      // Example: index 12 gives 12 % 5 = 2, so key 104 is used.
      switch (i % 5) {
      case 0:
        key = 123;
        break;
      case 1:
        key = 74;
        break;
      case 2:
        key = 104;
        break;
      case 3:
        key = 105;
        break;
      default:
        key = 47;
        break;
      }
      data[i] = (char) (data[i] ^ key);
      i++;
      length = data.length;
    }
    return new String(data).intern();
  }
}
