/*
 * Walks every domain, adds one permission to each of its class data entries, and hands each entry,
 * with the domain's account user key and domain id, to serverContext.invokeWithThreeArgs under two
 * fixed names. When no stop is requested, a domain whose account lookup throws LogicException is
 * skipped before its class data is read. The stop flag is sampled once, at the start; if it is
 * set, at most one datum of the first domain is handled before apply returns.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;

import java.util.Collection;
import java.util.Iterator;

public class Patch20040527 implements Patch
{
	/**
	 * Index 3 is the permission, 1 is the log text, and 0 and 2 are the names passed to
	 * invokeWithThreeArgs.
	 */
	private static String[] strings = new String[] {
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    };

	public void apply(ServerContext serverContext) throws Exception
	{
        boolean stopRequest = PatchDbUtil.stopRequested;
        serverContext.getErrorLogger().logMessageAt(1, strings[1]);
        Iterator i = serverContext.getSettings().iterateDomains();
        while (i.hasNext()) {
            Domain domain = (Domain) i.next();
            UserAccount account = null;
            try {
                account = serverContext.getSettings().getAccount(domain.getDomainId());
            }
            catch (LogicException e) {
                // Only LogicException is caught here; any other failure from getAccount ends
                // apply.
                if (!stopRequest) {
                    continue;
                }
            }
            Collection classData = serverContext.getSettings().getClassData(domain.getDomainId());
            for (Iterator j = classData.iterator(); j.hasNext(); ) {
            	UserClassDatum datum = (UserClassDatum) j.next();
            	// The datum is changed before the call, so the call sees the new permission.
            	datum.addPermission(strings[3]);
                serverContext.invokeWithThreeArgs(strings[0], strings[2], account.getUserKey(), new Long(domain.getDomainId()), datum);
                if (stopRequest) {
                    break;
                }
            }
            // Returning here ends the outer walk as well, after at most one datum has been
            // handled.
            if (stopRequest) {
                return;
            }
        }
	}

    // First step of decoding an obfuscated string constant.
    private static char[] prepareChars(java.lang.String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            // A one-character input gets this extra XOR with the position-4 key value before
            // decode applies its position-0 key.
            chars[0] ^= 0x29;
        }
        return chars;
    }

    // Applies the rotating XOR key in place and interns the result.
    private static java.lang.String decode(char[] chars)
    {
        int length = chars.length;
        for (int i=0; i<length; i++) {
            // Positions 0 and 2 share the key 0x77, so the same character at those two positions
            // decodes to the same result.
            switch (i % 5) {
            case 0: chars[i] ^= 0x77; break;
            case 1: chars[i] ^= 0x3c; break;
            case 2: chars[i] ^= 0x77; break;
            case 3: chars[i] ^= 0x5; break;
            case 4: chars[i] ^= 0x29; break;
            }
        }
        return (new String(chars)).intern();
    }
}
