/*
 * Answers host queries through DnsTxtResolver and turns lookup failures into either an empty
 * collection or an UnknownHostException. lookup checks a shared static ObjectCache keyed by host
 * name before it queries, and clearCache empties that cache for every caller. resolveHost never
 * reads the cache; it queries each time and returns the first address found. The static log tag is
 * built when the class loads, by passing a char array through xorToChars and then xorDecode.
 */
package com.welrelor.mail.delivery;

import com.selsabex.rules.CidrAddress;
import com.selsabex.rules.DnsLookupException;
import com.selsabex.rules.DnsTxtResolver;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.ObjectCache;
import com.welrelor.util.TypedProperties;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

public class DnsResolver {

  private static String logTag = xorDecode(xorToChars(""));
  /**
   * Static, so every lookup call reads the same entries, and clearCache empties them for all
   * callers.
   */
  private static ObjectCache cache = new ObjectCache(2000L);

  public static void clearCache() {
    cache.clear();
  }

  /**
   * Ignores its argument; every lookup method is static and needs no instance.
   */
  public DnsResolver(TypedProperties propertieswrapper) throws Exception {
  }

  // XOR decoding of the string table
  private static char[] xorToChars(String str) {
    // Only an array of fewer than two chars has its first char XORed with this key; longer arrays
    // come back unchanged.
    char key = '\u0010';
    char[] cstr = str.toCharArray();
    if (cstr.length < 2) {
      cstr[0] = (char) (cstr[0] ^ key);
    }
    return cstr;
  }

  private static String xorDecode(char[] cstr) {
    for (int i = 0, len = cstr.length; i < len; i++) {
      char key = 0;
      // The key repeats every five positions, so chars 0 and 5 share a key. XOR undoes itself, so
      // running the same cycle twice gives back the input.
      switch (i % 5) {
        case 0:
          key = '\u0064';
          break;
        case 1:
          key = '\u0030';
          break;
        case 2:
          key = '\u007C';
          break;
        case 3:
          key = '\u0070';
          break;
        default:
          key = '\u0010';
      }
      cstr[i] = (char) (cstr[i] ^ key);
    }
    // Interned, so equal results share one String instance.
    return new String(cstr).intern();
  }

  @SuppressWarnings({"CollectionWithoutInitialCapacity"})
  public static Collection lookup(String hostname) {
    // On a cache hit the DNS query is skipped. On a miss the result of queryPairs is returned
    // without being added to the cache.
    Collection ar = (Collection) cache.get(hostname);
    if (null == ar) {
      try {
        ar = DnsTxtResolver.queryPairs(hostname);
      } catch (DnsLookupException e) {
        // A lookup failure gives the shared empty list, so callers get an empty collection rather
        // than an exception.
        ar = ArrayUtils.EMPTY_LIST;
      } catch (Throwable e2) {
        // log it, but don't do anything else;
        AbstractLogger.getInstance().logMessageException(0, logTag, e2);
        // Any other Throwable is logged under logTag and then handled the same way as a lookup
        // failure.
        ar = ArrayUtils.EMPTY_LIST;
      }
    }
    return ar;
  }

  public static String resolveHost(String hostname) throws UnknownHostException {
    ArrayList ar;
    try {
      // A DnsLookupException becomes a plain UnknownHostException; any other Throwable is logged
      // and attached as the cause.
      ar = DnsTxtResolver.queryTxt(hostname, 32);
    } catch (DnsLookupException e) {
      throw new UnknownHostException(hostname);
    } catch (Throwable e) {
      AbstractLogger.getInstance().logException(0, e);
      UnknownHostException ex = new UnknownHostException(hostname);
      ex.initCause(e);
      throw ex;
    }
    // A null or empty result also throws, so the return below always has at least one element to
    // read.
    if (null == ar || 0 == ar.size()) {
      throw new UnknownHostException(hostname);
    }

    // Only the first entry is used, and it is cast to CidrAddress.
    return ((CidrAddress) ar.get(0)).getAddress();
  }

}
