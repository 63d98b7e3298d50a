/*
 * Resolves hostnames through LdapQuery in two ways. resolveAll returns all of a host's records and
 * turns any failure into an empty collection. resolveHost returns only the first address as a
 * string and reports failure with UnknownHostException. resolveAll first consults a static cache
 * that clearCache empties; resolveHost always performs a fresh lookup.
 */
package com.welrelor.mail.delivery;

import com.tortezo.IpAddress;
import com.tortezo.LdapQuery;
import com.tortezo.LookupException;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Cache;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.TypedProperties;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

public class DnsLookup {

  public static void clearCache(){
    dnsCache.clear();
  }
  /**
   * Static, so every caller in the process shares it and clearCache affects all of them.
   */
  private static Cache dnsCache = new Cache(2000l);
  private static String logTag = xorString(xorChars(""));
  /**
   * The constructor reads nothing from props; every lookup method is static and needs no instance.
   */
  public DnsLookup(TypedProperties props)throws Exception{}
/**
 * Resolve host and return its records, using the cache when it holds an
 * entry. Lookup failures give an empty collection.
 * @param host A dns hostname
 */
  public static Collection resolveAll(String host){

    Collection ips = (Collection)dnsCache.get(host);
    // Only a cache miss triggers a lookup; a cached collection is returned as is, even when it is
    // empty.
    if (ips == null){

        try{
          ips = LdapQuery.lookupRecords(host);
        }catch (LookupException lookupException){
          ips=CollectionUtils.EMPTY_LIST;
        }catch (Throwable x){
          // A LookupException is an expected miss and is not logged; any other Throwable is logged
          // under logTag and then falls back to the same empty list.
          AbstractLogger.getInstance().logErrorMessageAt(0,logTag, x);
          ips=CollectionUtils.EMPTY_LIST;
        }
    }
    return ips;
  }

  /**
   * Resolve host to the first address found. Throws UnknownHostException
   * when none is found.
   */
  public static String resolveHost(String host) throws UnknownHostException{

    ArrayList ips;
    try {
      ips = com.tortezo.LdapQuery.lookupValues(host, 32);
    } catch (LookupException lookupException) {
      // Every failure surfaces as UnknownHostException for the host; unexpected errors are logged
      // and chained through initCause so the original stack trace is kept.
      throw new UnknownHostException(host);
    } catch (Throwable t) {
      AbstractLogger.getInstance().logErrorAt(0,t);
      UnknownHostException x = new UnknownHostException(host);
      x.initCause(t);
      throw x;
    }
    // A null or empty result counts as a failed lookup, so callers never get a null address.
    if (ips == null || ips.size() == 0) {
      throw new UnknownHostException(host);
    } else {
      // Only the first entry is used, and it is cast to IpAddress.
      return ((IpAddress) ips.get(0)).toAddressString();
    }

  }

  private static char[]xorChars(String enc){
    char[]result=enc.toCharArray();
    if (result.length<2) result[0]=(char)(result[0]^0x59);
    return result;
  }
  private static String xorString(char[]enc){
    int l=enc.length;
    for (int i=0; i<l; i++){
      int xor=0x59;
      switch (i%5){
        case 0:xor=0x2B;break;
        case 1:xor=0x50;break;
        case 2:xor=0x1;break;
        case 3:xor=0x36;break;
        case 4:xor=0x59;break;
      }
      enc[i]=(char)(enc[i] ^ xor);
    }
    return new String(enc).intern()    ;
  }
}
