/*
 * Extends user class 89 in every domain with six permission calls, then sends the changed class
 * back through invoke6 using that domain's account key. The domain list comes from the server
 * config, as do the account and the class, each looked up by domain id. PatchDbUtil.stopEarly
 * decides two things: whether a failed account lookup skips the domain, and whether the loop ends
 * after the first domain. The strings come from the table the static block fills.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.util.AbstractLogger;

import java.util.Iterator;

public class Patch20031005
  implements com.welrelor.freedom.patch.Patch
{
  private static String[] strings;
  
  /**
   * For every domain with an account, adds permissions to user class 89 and
   * stores it again. Domains whose account lookup fails are skipped.
   */
  public void apply(ServerContext ccx)
    throws Exception
  {
    // Read once so that the whole loop uses the same value.
    boolean stopEarly = PatchDbUtil.stopEarly;
    AbstractLogger sc = ccx.getRegistry();
    sc.logMessage(1, strings[5]);
    
    for (Iterator ite1 = ccx.getServerConfig().domainIterator(); ite1.hasNext();) {
      UserDomain ud = (UserDomain) ite1.next();
      UserAccount ua = null;
      try {
        ua = ccx.getServerConfig().findAccount(ud.getId());
      } catch (LogicException ex) {
        // With stopEarly false, a domain whose account lookup throws LogicException is skipped
        // before its class is touched.
        if (!stopEarly)
          continue;
      }
      // Fetched by this domain's id and class id 89; the permissions below are added to this
      // object, which is then passed to invoke6.
      UserClassDatum ucd = 
        ccx.getServerConfig().getUserClass(ud.getId(), 89L);
      // strings[6] is passed at both the first and the fourth call; what a repeat does depends on
      // addPermission.
      ucd.addPermission(strings[6]);
      ucd.addPermission(strings[3]);
      ucd.addPermission(strings[7]);
      ucd.addPermission(strings[6]);
      ucd.addPermission(strings[2]);
      ucd.addPermission(strings[1]);
      
      ccx.invoke6(strings[0], strings[4], 
        ua.getUserKey(), new Long(ud.getId()), ucd);
      // With stopEarly true, only the first domain is updated.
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
      decrypt(toKeyedChars("")) };
  }
  
  private static char[] toKeyedChars(String binstring) {
    char[] keyed = binstring.toCharArray();
    if (keyed.length < 2)
      keyed[0] ^= 0x35;
    return keyed;
  }
  
  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decrypt(char[] data) {
    int i = 0;
    int length = data.length;
    while (i < length) {
      int key;
      // Example: index 5 gives 5 % 5 = 0, so key 17 is used.
      switch (i % 5) {
      case 0:
        key = 17;
        break;
      case 1:
        key = 71;
        break;
      case 2:
        key = 55;
        break;
      case 3:
        key = 44;
        break;
      default:
        key = 53;
        break;
      }
      data[i] = (char) (data[i] ^ key);
      i++;
      length = data.length;
    }
    return new String(data).intern();
  }
}
