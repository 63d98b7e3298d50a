package com.selsabex.rules;

/**
 * A DNS query that failed. The same exception as com.tortezo.LookupException
 * of the older SPF package.
 */
public class DnsLookupException extends com.tortezo.LookupException {

    public DnsLookupException(String message) {
        super(message);
    }
}
