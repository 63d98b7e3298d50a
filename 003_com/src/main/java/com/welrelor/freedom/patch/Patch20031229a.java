/*
 * For each domain whose account can be read, adds two permission names to every class datum of
 * that domain. It then passes the account key, the boxed domain id and the datum to a
 * three-argument context call, once per datum. With PatchDbUtil.updateWholeDb set, a failed
 * account lookup does not skip the domain, and the run ends after the first domain.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;

import java.util.Collection;
import java.util.Iterator;

/**
 * Adds two permissions to every class datum of every domain and passes
 * each updated datum on to a server component.
 */
public class Patch20031229a
 implements Patch {
  
  public void apply(ServerContext ctx) throws Exception {
    boolean updateWholeDb = PatchDbUtil.updateWholeDb;
    
    ctx.getErrorLogger().logMessageAt(1,
        S[3]);
    
    Iterator drs = ctx.getSettings().iterateDomains();
    while (drs.hasNext()) {
      Domain dr = (Domain)drs.next();
      
      UserAccount ua = null;
      // A LogicException from the account lookup skips the whole domain unless updateWholeDb is
      // set.
      try {
        ua = ctx.getSettings().getAccount(dr.getDomainId());
      } catch (LogicException le) {
        if (!updateWholeDb)
          continue;
      }
      
      // An empty collection produces no calls for that domain.
      Collection<UserClassDatum> cucds = ctx.getSettings().getClassDatums(
          dr.getDomainId());
      for (UserClassDatum ucd : cucds) {
        ucd.addPermission(S[4]);
        ucd.addPermission(S[0]);
        
        ctx.invokeWithThreeArgs(
            S[1],
            S[2],
            ua.getUserKey(),
            new Long(dr.getDomainId()),
            ucd);
        
        // Leaves only the datum loop; the return below then ends the domain loop, so with the flag
        // set at most one datum is processed.
        if (updateWholeDb)
          break;
      }
      
      if (updateWholeDb)
        return;
    }
  }
  
  private static String[] S = {
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars(""))
  };
  
  private static char[] toChars(String s) {
    char[] a = s.toCharArray();
    if (a.length < 2) a[0] ^= 0x19;
    return a;
  }
  
  /** Decodes a string by XOR with a repeating five-character key. */
  private static String decrypt(char[] e) {
    // Each character is XORed in place with a key value chosen by its index modulo 5; the passed
    // array is changed and the result is interned.
    for (int i = 0, n = e.length; i < n; i++) {
      switch (i % 5) {
      case 1: e[i] ^= 0x4e; break;
      case 2: e[i] ^= 0x74; break;
      case 4: e[i] ^= 0x19; break;
      case 3: e[i] ^= 0x33; break;
      case 0: e[i] ^= 0x68; break;
      }
    }
    return new String(e).intern();
  }
}
