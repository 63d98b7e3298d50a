package com.selsabex.rules;

/**
 * A rule text or an address that cannot be parsed. The same exception as
 * com.tortezo.LookupFailedException of the older SPF package.
 */
public class LookupException extends com.tortezo.LookupFailedException {

    public LookupException(String message) {
        super(message);
    }
}
