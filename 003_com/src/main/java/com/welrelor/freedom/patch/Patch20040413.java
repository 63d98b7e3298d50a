/*
 * For every account id, finds the account, looks up a mail folder at a fixed path for that
 * account's user key, and, if the folder exists, runs one update bound to the folder's record id.
 * The statement is built once, outside the loop, and prepared again for each account. An error for
 * one account is logged and the loop goes on to the next.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sync.MailFolder;
import com.welrelor.util.AbstractLogger;

import java.util.Collection;
import java.util.Iterator;

public class Patch20040413 implements Patch
{
	/**
	 * Index 0 is the folder path, 1 is the log text and 2 is the update statement.
	 */
	private static String strings[] = new String[] {
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    };

	public void apply(ServerContext serverContext) throws Exception
	{
	    // Read once, before the loop: if the flag is already set, only the first account id is
	    // handled, whether that account succeeds or fails.
	    boolean stopRequest = PatchDbUtil.stopRequested;
	    serverContext.getErrorLogger().logMessageAt(1, strings[1]);
	    NamedStatement stmt = new NamedStatement(strings[2]);
        Collection ids = serverContext.getSettings().getAccountIds();
	    for (Iterator i = ids.iterator(); i.hasNext(); ) {
	        Long id = (Long) i.next();
	        try {
    	        UserAccount acct = serverContext.getSettings().findAccount(id.longValue());
    	        MailFolder folder = MailService.instance.getFolderFromPath(acct.getUserKey(), strings[0], 1);
    	        // When no folder exists at that path, the account is passed over with no update
    	        // and nothing logged.
    	        if (folder != null) {
    	        	long rid = folder.getRecordId();
    	        	UpdateBinding ub = stmt.prepare();
    	        	ub.setLong(1, rid);
    	        	ub.executeUpdate();
    	        }
	        }
	        catch (Throwable e) {
	        	AbstractLogger.getInstance().logErrorAt(0, e);
	        }
        	// This check sits after the try block, so it runs whether or not the account failed.
        	if (stopRequest) {
        	    break;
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
            // Position 3 uses 0x7f and position 4 uses 0x29, and the cycle then starts again at
            // position 5.
            switch (i % 5) {
            case 0: chars[i] ^= 0x42; break;
            case 1: chars[i] ^= 0x47; break;
            case 2: chars[i] ^= 0x5d; break;
            case 3: chars[i] ^= 0x7f; break;
            case 4: chars[i] ^= 0x29; break;
            }
        }
        return (new String(chars)).intern();
    }
}
