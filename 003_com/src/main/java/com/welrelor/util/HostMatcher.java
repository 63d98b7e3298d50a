package com.welrelor.util;

import java.net.InetAddress;

/**
 * Usually, you will ask for a matcher, but specifying a trailing period to match the rest... i.e.
 * a string like 123.456.789. will specify that we are trying to find matches of hosts that start
 * with 123.456.789.
 * <p/>
 **/

public class HostMatcher implements AddressFilter {

    /**
     * Describe the start of the IP, or the whole address.
     **/
    public HostMatcher(String matchPattern) {
	pattern = matchPattern;
	pattern = IpAddresses.ensureDomainSuffix(pattern);
	exactMatch = !pattern.endsWith(".");
    }

    public boolean accepts(InetAddress remoteHost) {
	return matchesHost(remoteHost.getHostAddress());
    }

    private boolean exactMatch;
    private String pattern;
    public boolean matchesHost(String host) {
	if(exactMatch) {
	    return host.equals(pattern);
	} else {
	    return host.startsWith(pattern);
	}
    }


}
