package com.welrelor.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Discovers the local IP addresses in a protocol-independant fashion.
 *
 */
public class IpAddresses {
    /**
     * Performs a heurestic measurement if the given address is IPv4.
     *
     * @param ipAddress Address to check.
     *
     * @return true if the address is an IPv4 address, false if they're IPv6 or
     *         abusing the protocol.
     */
    public static boolean isIpv4Address(String ipAddress) {
        // Exactly four dot-separated parts, each a decimal integer from 0 to 255.
        StringTokenizer tokenizer = new StringTokenizer(ipAddress, ".");

        int i = 0;

        while (i < 4) {
            try {
                int nextToken = Integer.parseInt(tokenizer.nextToken());

                if ((nextToken < 0) || (nextToken > 255)) {
                    return false;
                }
            } catch (Throwable ex) {
                return false;
            }

            i++;
        }

        return !tokenizer.hasMoreTokens();
    }

    /** The addresses set as the server's own (setHosts), or null. */
    private static String[] hosts;

    /**
     * Sets the server's own addresses (the values of the hosts section that
     * 003's FreedomServlet reads), each an IPv4 address; getLocalAddresses
     * gives them from then on.
     */
    public static void setHosts(Properties hostProperties) throws Exception {
        ArrayList hostList = new ArrayList();
        for (Enumeration e = hostProperties.elements(); e.hasMoreElements();) {
            String host = ((String) e.nextElement()).trim();
            if (!isValidIpv4(host)) {
                throw new Exception(host);
            }
            hostList.add(host);
        }
        hosts = (String[]) hostList.toArray(new String[hostList.size()]);
    }

    /**
     * Returns the host addresses of the local side of each network interface
     * as strings, sorted in ascending string order (the addresses set by
     * setHosts when they are set).
     *
     * @return Array of IP addresses sorted in order of increasing value.
     */
    public static String[] getLocalAddresses() throws Exception {
        if (hosts != null) {
            return hosts;
        }
        ArrayList addresses = new ArrayList();
        // Always equals addresses.size().
        int size = 0;

        for (Enumeration enum1 = NetworkInterface.getNetworkInterfaces();
                enum1.hasMoreElements();) {
            NetworkInterface next = (NetworkInterface) enum1.nextElement();

            for (Enumeration addrEnum = next.getInetAddresses();
                    addrEnum.hasMoreElements();) {
                InetAddress address = (InetAddress) addrEnum.nextElement();
                String addrAsString = address.getHostAddress();

                int j = 0;

                for (; j < size; j++) {
                    String curr = (String) addresses.get(j);
                    int result = addrAsString.compareTo(curr);

                    if (result < 0) {
                        // maintain sortedness
                        break;
                    }
                }

                addresses.add(j, addrAsString);
                size++;
            }
        }

        String[] result = new String[addresses.size()];

        result = (String[]) addresses.toArray(result);

        return result;
    }

    /**
     * Returns the first local address that is no loopback address, or null
     * if none.
     */
    public static String getFirstLocalAddress() throws Exception {
        String[] addresses = getLocalAddresses();
        for (int i = 0; i < addresses.length; i++) {
            if (!InetAddress.getByName(addresses[i]).isLoopbackAddress())
                return addresses[i];
        }
        return null;
    }

    /**
     * Returns the domain name without its first label (up to and including
     * the first "."): "www.foo.bar.com" gives "foo.bar.com".
     */
    public static String stripFirstLabel(String domainName) {
        int offset = domainName.indexOf('.');
        if (offset != -1 && offset < domainName.length() - 1)
            return domainName.substring(offset + 1);
        return domainName;
    }

    /** The same check under the name that 003_com's callers use. */
    public static boolean isValidIpv4(String ipAddress) {
        return isIpv4Address(ipAddress);
    }

    /**
     * The labels of <code>domainName</code> in reverse order, joined by dots, followed by
     * <code>suffix</code> (as in a reverse or block-list lookup name).
     */
    public static String reverseDomain(String domainName, String suffix) {
        StringBuffer newName = new StringBuffer();
        java.util.StringTokenizer parts = new java.util.StringTokenizer(domainName, ".");
        while (parts.hasMoreTokens()) {
            if (newName.length() > 0)
                newName.insert(0, '.');
            newName.insert(0, parts.nextToken());
        }
        return newName.append(suffix).toString();
    }

    /**
     * <code>domainName</code> with a dot appended when it has fewer than three dots and does not end
     * in one: the start of an address, which HostMatcher then matches as a prefix.
     */
    public static String ensureDomainSuffix(String domainName) {
        int dots = 0;
        for (int i = 0; i < domainName.length(); i++)
            if (domainName.charAt(i) == '.')
                dots++;
        return dots < 3 && !domainName.endsWith(".") ? domainName + "." : domainName;
    }
}
