/*
 * Holds directory-routing settings read from TypedProperties and makes the most recently
 * constructed instance the one getInstance returns. Two flags select the mode and may not both be
 * on. When either is on, a host filter, an LdapDirectory lookup service and a port are built.
 * buildUrl turns a looked-up entry and the current request into an absolute URL on that entry's
 * host.
 */
package com.welrelor.directory;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.HostMatcher;
import com.welrelor.util.TypedProperties;

import javax.servlet.http.HttpServletRequest;

public class DirectoryConfig {

    private static DirectoryConfig instance;

    private DirectoryLookup lookupService;
    private boolean ldap;
    private boolean remote;
    private HostMatcher filter;
    private int port;

    /**
     * Returns null until a constructor has completed.
     */
    public static DirectoryConfig getInstance() {
        return instance;
    }

    public DirectoryConfig(TypedProperties tp) throws Exception {
        boolean useStdErr = debug;
        ldap = tp.isTrueOrDefault(keyNames[1], false);
        remote = tp.isTrueOrDefault(keyNames[5], false);
        if (remote && ldap) {
            throw new Exception(keyNames[4]);
        }
        // Filter and lookup service stay null when neither flag is set, so isAllowed and
        // getLookupService are usable only when isEnabled is true. LdapDirectory connects at once,
        // so a connection failure aborts construction before instance is set.
        if (isEnabled()) {
        	filter = new HostMatcher(tp.getStringChecked(
        			keyNames[0], isEnabled()));
            lookupService = new LdapDirectory(tp.getSection(keyNames[2]));
            port = tp.getIntDefault(keyNames[3], 80);
        }
        instance = this;
		// If TNode.enabled is set, debug becomes the negation of the value it had when the
		// constructor started.
		if (TNode.enabled)
		{
			debug = !useStdErr;
		}
    }

    public boolean isEnabled() {
        return getLdap() || getRemote();
    }

    public boolean getLdap() {
        return ldap;
    }

    public boolean getRemote() {
        return remote;
    }

    public DirectoryLookup getLookupService() {
        return lookupService;
    }

    public boolean isAllowed(String host) {
        return filter.matchesHost(host);
    }

    public int getPort() {
        return port;
    }

    public String buildUrl(DirectoryEntry e, HttpServletRequest u) throws Exception {
    	// For host "h", port 8080, URI "/a" and query "x=1", this gives the fixed prefix followed
    	// by "h:8080/a?x=1". Without a query, the '?' part is left off.
    	String ret = keyNames[6] + e.host + ':' + getPort()
                + u.getRequestURI();
        String query = u.getQueryString();
        if (query != null) {
            ret = ret + '?' + query;
        }
        return ret;
    }

    public static boolean debug;
    private static String[] keyNames = {decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars(""))};

    // Decodes an obfuscated string constant.
    private static char[] decodeChars(String str){
            char[] chars = str.toCharArray();
            if (chars.length < 2) chars[0] ^= 0x79;
            return chars;
    }

    private static String decode(char[] chars){
            int length = chars.length;
            for (int i = 0; length > i; i++){
                    char t;
                    switch(i % 5){
                            case 0: t = 110; break;
                            case 1: t = 88; break;
                            case 2: t = 108; break;
                            case 3: t = 99; break;
                            default: t = 121;
                    }
                    chars[i] ^= t;
            }
            return new String(chars).intern();
    }
}
