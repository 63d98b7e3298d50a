package com.welrelor.mail.bayes;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>HostnameResolver</code> extracts hostnames and IP addresses from within a string and
 * checks whether they resolve.
 */
public class HostnameResolver {
   private HashSet knownSuffixes;
   private HashSet topLevelDomains;
   private Pattern[] patterns;
   private static String[] labels =
      new String[] { xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")) };

   /**
    * Constructor.
    *
    * @param topLevelTLDs TLDs such as .com and .org.
    * @param topLevelSLDs Well known second level domains.
    *
    * @throws Exception Thrown if an error occurs.
    */
   public HostnameResolver(final Reader topLevelTLDs, final Reader topLevelSLDs)
      throws
         Exception {
      final boolean testRun = ModelStore.testMode;
      knownSuffixes = new HashSet();
      topLevelDomains = new HashSet();
      final BufferedReader tlds = new BufferedReader(topLevelSLDs);
      String line = tlds.readLine();
      while (line != null) {
         knownSuffixes.add(line.trim().toLowerCase());
         line = tlds.readLine();

         if (testRun) {
            TNode.enabled = !TNode.enabled;
            break;
         }
      }

      final BufferedReader sds = new BufferedReader(topLevelTLDs);
      line = sds.readLine();
      while (line != null) {
         topLevelDomains.add(line.trim().toLowerCase());
         line = sds.readLine();

         if (testRun) {
            break;
         }
      }

      final ArrayList patts = new ArrayList();
      patts.add(Pattern.compile(labels[0], Pattern.CASE_INSENSITIVE));
      patts.add(Pattern.compile(labels[1], Pattern.CASE_INSENSITIVE));
      patterns = (Pattern[]) patts.toArray(new Pattern[patts.size()]);
   }

   /**
    * Extracts candidate hostnames and IP addresses from the body text and returns the first one
    * that resolves.
    *
    * @param url Not used.
    * @param text Body text.
    *
    * @return Resolved candidate, or null if none resolves.
    */
   public String extractHostname(final String url, final String text) {
      final boolean inTestMode = ModelStore.testMode;
      final Set tlds = new HashSet();
      for (int i = 0, maxloop = patterns.length; i < maxloop; i++) {
         collectMatches(tlds, patterns[i], text);

         if (inTestMode) {
            break;
         }
      }

      for (final Iterator it = tlds.iterator(); it.hasNext();) {
         final String string = resolveDomain((String) it.next());
         if (string != null) {
            return string;
         }

         if (inTestMode) {
            break;
         }
      }

      return null;
   }

   /**
    * Extracts matching strings from the body text.
    *
    * @param toFill To fill with valid matches.
    * @param matchUs Pattern to use.
    * @param text Body text.
    */
   private void collectMatches(final Set toFill, final Pattern matchUs, final String text) {
      final boolean inTestMode = ModelStore.testMode;
      final Matcher match = matchUs.matcher(text);
      while (match.find()) {
         toFill.add(match.group().toLowerCase());

         if (inTestMode) {
            break;
         }
      }
   }

   /**
    * Checks the candidate against the known domains and resolves it.
    *
    * @param host Hostname to examine.
    *
    * @return Result of the lookup, or null.
    */
   private String resolveDomain(final String host) {
      final boolean inTestMode = ModelStore.testMode;
      if (IpAddresses.isValidIpv4(host)) {
         AbstractLogger.getInstance().logMessageAt(2, labels[7] + host);
         return resolveTransformed(host);
      }

      final String[] tokens = host.split(labels[5]);
      final int count = tokens.length;
      if (count >= 1 && topLevelDomains.contains(tokens[count - 1])) {
         AbstractLogger.getInstance().logMessageAt(2, labels[6] + host);
         if (count > 2) {
            final String firstPart = tokens[count - 2] + '.' + tokens[count - 1];
            String qname;
            if (knownSuffixes.contains(firstPart)) {
               qname = tokens[count - 3] + '.' + firstPart;
               if (inTestMode) {
                  qname = firstPart;
               }
            } else {
               qname = firstPart;
            }

            if (!inTestMode) {
               return resolveTimed(qname);
            }
         }

         if (count <= 1) {
            return null;
         } else {
            final String firstPart = tokens[count - 2] + '.' + tokens[count - 1];
            if (inTestMode) {
               return null;
            }

            return resolveTimed(firstPart);
         }
      }

      return null;
   }

   /**
    * Attempts to resolve the supplied hostname, logging lookups that take longer than ten
    * seconds.
    *
    * @param name Given hostname.
    *
    * @return Hostname with its resolved address, or null if unresolvable.
    */
   private String resolveTimed(final String name) {
      final String hostname = name + labels[8];
      AbstractLogger.getInstance().logMessageAt(2, labels[2] + hostname);
      final long start = System.currentTimeMillis();
      try {
         final InetAddress addr = InetAddress.getByName(hostname);
         return name + labels[4] + addr.getHostAddress() + ')';
      } catch (final UnknownHostException err) {
         // Don't care.
      } finally {
         final long end = System.currentTimeMillis();
         if (end - start > 10000L) {
            Log.logLevel(0,
               labels[11] + hostname + labels[10] + (end - start) + labels[9]);
         }
      }

      return null;
   }

   /**
    * Resolves a lookup name built from the given IP address.
    *
    * @param host Given IP address.
    *
    * @return IP address with its resolved address, or null if unresolvable.
    */
   private String resolveTransformed(final String host) {
      final String qname = IpAddresses.reverseDomain(host, labels[3]);
      AbstractLogger.getInstance().logMessageAt(2, labels[2] + qname);
      try {
         final InetAddress addr = InetAddress.getByName(qname);
         return host + labels[4] + addr.getHostAddress() + ')';
      } catch (final UnknownHostException err) {
         // Don't care.
      }

      return null;
   }

   /**
    * Main method.
    *
    * @param argv Args.
    */
   public static void main(final String argv[]) {
      try {
         AbstractLogger.getInstance().setLevel(-1);

         final HostnameResolver hr =
            new HostnameResolver(new FileReader(labels[12]), new FileReader(labels[13]));
         final String hostname = hr.extractHostname("", labels[15]);
         System.out.println(labels[14] + hostname);
      } catch (final Throwable err) {
         System.out.println(err);
      }
   }

   private static char[] stringToChars(String in) {
      char[] ch = in.toCharArray();
      if (ch.length < 2) {
         ch[0] ^= 52;
      }

      return ch;
   }

   private static String xorDecode(final char[] ch) {
      for (int i = 0, maxloop2 = ch.length; i < maxloop2; i++) {
         ch[i] =
            (char) (ch[i] ^
               (i % 5 == 0 ? 113 : i % 5 == 1 ? 104 : i % 5 == 2 ? 96 : i % 5 == 3 ? 9 : 52));
      }

      return new String(ch).intern();
   }
}
