package com.welrelor.util;

import java.net.InetAddress;

public class HostNameMatcher implements InetAddressMatcher
{
   private String host;
   private boolean exactMatch;
   
   /**
    * @param spec an IP address, or its initial part when it ends with a dot.
    */
   public HostNameMatcher(String spec)
   {
      this.host = spec;         
      this.host = NetworkAddresses.padAddressDots(host);
      exactMatch = !host.endsWith(".");
   }

   public boolean matches(InetAddress addr)
   {
      return matches(addr.getHostAddress());
   }
   
   public boolean matches(String hostname)
   {
      return exactMatch
         ? hostname.equals(this.host)
         : hostname.startsWith(this.host);
   }
}
