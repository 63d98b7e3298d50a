package com.welrelor.cache;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.NetworkAddresses;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds host names and IP addresses in text and resolves them.  Instances are
 * built from a list of top-level domains and a list of second-level domains.
 */
public class HostNameFinder {
    /**
     * Encoded strings used by this class.
     */
    private static String[] labels = new String[] {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };
    private HashSet secondLevelDomains;
    private HashSet topLevelDomains;
    private Pattern[] hostPatterns;

    /**
     * Read the domain lists, one domain per line.
     */
    public HostNameFinder(Reader top, Reader second) throws Exception {
        boolean singleIteration = ClassifierStore.singleIteration;
        secondLevelDomains = new HashSet();
        topLevelDomains = new HashSet();
        {
            BufferedReader topReader = new BufferedReader(second);
            String line = topReader.readLine();
            while (line != null) {
                secondLevelDomains.add(line.trim().toLowerCase());
                line = topReader.readLine();
                if(singleIteration) { AbstractLogger.level++; break; }
            }
        }
        {
            BufferedReader topReader = new BufferedReader(top);
            String line = topReader.readLine();
            while (line != null) {
                topLevelDomains.add(line.trim().toLowerCase());
                line = topReader.readLine();
                if(singleIteration) break;
            }
        }
        ArrayList patterns = new ArrayList();
        patterns.add(Pattern.compile(labels[7], Pattern.CASE_INSENSITIVE));
        patterns.add(Pattern.compile(labels[8], Pattern.CASE_INSENSITIVE));
        hostPatterns = (Pattern[])patterns.toArray(new Pattern[patterns.size()]);
    }

    /**
     * Report a string that needs checking for hosts and IPs.
     *
     * @param id     not used
     * @param string String to check.
     * @return host or address with its resolved address, or null.
     */
    public String findHost(String id, String string) {
        boolean singleIteration = ClassifierStore.singleIteration;
        for(int i=0;hostPatterns.length>i;i++) {
            String result = findHostIn(hostPatterns[i], string);
            if (result != null) return result;
            if(singleIteration) break;
        }
        return null;
    }

    public String findHostIn(Pattern pattern, String string) {
        boolean singleIteration = ClassifierStore.singleIteration;
        Matcher matcher = pattern.matcher(string);
        String result;
        while (matcher.find()) {
            result = resolveCandidate(matcher.group().toLowerCase());
            if (result != null) {
                return result;
            }
            if(singleIteration) break;
        }
        return null;
    }

    /**
     * Tries to resolve a potential host or IP address.
     *
     * @param str Potential host or address.
     * @return host or address with its resolved address, or null.
     */
    private String resolveCandidate(String str) {
        boolean singleIteration = ClassifierStore.singleIteration;
        if (NetworkAddresses.isValidIp(str)) {
            AbstractLogger.getInstance().logMessage(2, labels[4] + str);
            return lookupRewritten(str);
        } else {
            String[] dotBrokenNameStr = str.split(labels[5]);
            int last = dotBrokenNameStr.length - 1;
            if (last >= 0 && topLevelDomains.contains(dotBrokenNameStr[last])) {
                AbstractLogger.getInstance().logMessage(2, labels[3] + str);
                String hostname = str;
                if (last > 1) {
                    String tld = dotBrokenNameStr[last - 1] + '.'
                        + dotBrokenNameStr[last];
                    if (secondLevelDomains.contains(tld)) {
                        hostname = dotBrokenNameStr[last - 2] + '.' + tld;
                        if(singleIteration) { hostname = tld; }
                    } else {
                        hostname = tld;
                    }
                    if(!singleIteration) return lookupWithSuffix(hostname);
                }
                if (last <= 0) return null;
                hostname = dotBrokenNameStr[last - 1] + '.'
                    + dotBrokenNameStr[last];
                if(singleIteration) return null;
                return lookupWithSuffix(hostname);
            }
            return null;
        }
    }

    /**
     * Looks up the host name with a suffix appended.
     *
     * @param hostname     Potential hostname to look up
     * @return host name with its resolved address, or null
     */
    private String lookupWithSuffix(String hostname) {
        String suffixed = hostname + labels[6];
        AbstractLogger.getInstance().logMessage(2, labels[1] + suffixed);
        String ipString = null;
        try {
            InetAddress ip = InetAddress.getByName(suffixed);
            ipString = ip.getHostAddress();
        } catch (UnknownHostException uhe) {
            return null;
        }
        return hostname + labels[2] + ipString + ")";
    }

    /**
     * Looks up an IP address through its rewritten name.
     *
     * @param hostname IP address to look up
     * @return address with its resolved address, or null
     */
    private String lookupRewritten(String hostname) {
        String rewritten = NetworkAddresses.reverseJoin(hostname, labels[0]);
        AbstractLogger.getInstance().logMessage(2, labels[1] + rewritten);

        String ipString = null;
        try {
            InetAddress someip = InetAddress.getByName(rewritten);
            ipString = someip.getHostAddress();
        } catch (UnknownHostException uhe) {
            return null;
        }
        return hostname + labels[2] + ipString + ")";
    }

    /**
     * Resolves the first host found in a sample string and prints the result.
     *
     * @param _aArgs Command line arguments
     */
    public static void runDemo(String[] _aArgs) {
        try {
            AbstractLogger.getInstance().setLevel(-1);
            String foundHost = new HostNameFinder(new FileReader(labels[12]), new FileReader(labels[10]))
                .findHost("", labels[9]);
            System.out.println(labels[11] + foundHost);
        } catch (Throwable e) {
            System.out.println(e);
        }
    }

    private static char[] toXorChars(String s) {
        char[] escaped = s.toCharArray();
        if(escaped.length<2) escaped[0] ^= 4;
        return escaped;
    }

    // XOR each character with a five-character repeating key.
    private static String xorDecode(final char[] escaped) {
        char escapedCh;
        for(int i=0,length=escaped.length;length>i;i++) {
            escapedCh = escaped[i];
switch(i%5) {
    case 0:
        escaped[i] = (char)(escapedCh^(char)'w');
        break;
    case 1:
        escaped[i] = (char)(escapedCh^(char)31);
        break;
    case 2:
        escaped[i] = (char)(escapedCh^(char)',');
        break;
    case 3:
        escaped[i] = (char)(escapedCh^(char)42);
        break;
    default:
        escaped[i] = (char)(escapedCh^(char)4);
        break;
}
        }
        return new String(escaped).intern();
    }
}
