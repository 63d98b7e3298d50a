/*
 * Walks the domains from the server settings, adds a fixed list of permission names to each
 * domain's class datum with id 89, and passes the account key, the domain id and that datum to a
 * three-argument call on the context. Domains whose account cannot be read are skipped. When
 * PatchDbUtil.updateWholeDb is set, those domains are not skipped and the loop ends after the
 * first domain.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;

import java.util.Iterator;

/**
 * Adds a set of permissions to a class datum of every domain and passes
 * each updated datum on to a server component.
 */
public class Patch20031005
 implements Patch {
  
  public void apply(ServerContext ctx) throws Exception {
    // Read once into a local, so every check in this run sees the same value.
    boolean updateWholeDb = PatchDbUtil.updateWholeDb;
    
    ctx.getErrorLogger().logMessageAt(1, S[7]);
    
    Iterator drs = ctx.getSettings().iterateDomains();
    while (drs.hasNext()) {
      Domain dr = (Domain)drs.next();
      
      UserAccount ua = null;
      // The account key is needed for the call below, so a domain whose account lookup throws
      // LogicException is skipped unless updateWholeDb is set.
      try {
        ua = ctx.getSettings().getAccount(dr.getDomainId());
      } catch (LogicException le) {
        if (!updateWholeDb)
          continue;
      }
      
      UserClassDatum ucdr = ctx.getSettings().findClassDatum(
          dr.getDomainId(),
          89L);
      ucdr.addPermission(S[1]);
      ucdr.addPermission(S[0]);
      ucdr.addPermission(S[3]);
      ucdr.addPermission(S[1]);
      ucdr.addPermission(S[6]);
      ucdr.addPermission(S[2]);
      
      // The two decoded strings come first, then the three arguments: the account key, the domain
      // id boxed as a Long, and the changed datum.
      ctx.invokeWithThreeArgs(
          S[5],
          S[4],
          ua.getUserKey(),
          new Long(dr.getDomainId()),
          ucdr);
      
      // With updateWholeDb set, only the first domain reached is processed.
      if (updateWholeDb)
        break;
    }
  }
  
  /**
   * Decoded once at class load, before apply can run; apply reads them only by index.
   */
  private static String[] S = {
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars(""))
  };
  
  private static char[] toChars(String s) {
    char[] a = s.toCharArray();
    if (a.length < 2) a[0] ^= 0x55;
    return a;
  }
  
  /** Decodes a string by XOR with a repeating five-character key. */
  private static String decrypt(char[] e) {
    // Each character is XORed in place with a key value chosen by its index modulo 5, so the
    // passed array itself is changed; the result is interned.
    for (int i = 0, n = e.length; i < n; i++) {
      switch (i % 5) {
      case 2: e[i] ^= 0x3c; break;
      case 4: e[i] ^= 0x55; break;
      case 3: e[i] ^= 0x1f; break;
      case 0: e[i] ^= 0x44; break;
      case 1: e[i] ^= 0x38; break;
      }
    }
    return new String(e).intern();
  }
}
