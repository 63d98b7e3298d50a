/*
 * Fills empty contact fields for each user id the server configuration returns. For each user it
 * loads the account and turns it into a ContactDatum. It sets one field to the login name and
 * another to login@domain when they are empty, and saves the datum only if something changed. A
 * map of domain names avoids repeated domain lookups across users, and the context state is set to
 * 2 after the loop.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.user.UserAccount;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fills in empty login and mail fields of every user's contact data.
 */
public class Patch20040116 implements Patch, ContactFields {
    private static String[] strings = {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    };

    public void apply(ServerContext context) throws Exception {
        boolean stopEarly = PatchDbUtil.stopEarly;
        
        final StringBuffer b = new StringBuffer();
        context.getRegistry().logMessage(1, strings[2]);
        
        // Maps a Long domain id to its domain name for the whole run, so users in the same domain
        // cause a single getDomain call.
        final Map domains = new HashMap();

        final Collection userIds = context.getServerConfig().getUserIds();
        
        for (final Iterator i = userIds.iterator(); i.hasNext();) {
            final Long userKey = (Long) i.next();
            final UserAccount user = context.getServerConfig().getUser(userKey.longValue());
            
            boolean changeMade = false;

            final ContactDatum datum = user.toContactDatum(context);
            
            {
                // A field counts as empty only when its text has length zero.
                if (datum.getField(strings[4]).length() == 0) {
                    datum.setField(strings[4], user.getLoginName());
                    
                    changeMade = true;
                }
            
	            if (datum.getField(strings[1]).length() == 0) {
	                final Long domainId = new Long(user.getDomainId());
	                String domainName = (String) domains.get(domainId);
	                
	                // domain names are cached per domain id
	                if (domainName == null) {
	                    domainName = context.getServerConfig().getDomain(
	                            domainId.longValue()).getName();
	                
	                    domains.put(domainId, domainName);
	                }
	                
	                datum.setField(strings[1], b.append(
	                        user.getLoginName()).append('@')
	                        .append(domainName).toString()
	                );
	                b.setLength(0);
	                
	                changeMade = true;
	            }
	            
	            // Users whose two fields were both already filled are not saved.
	            if (changeMade) {
	                context.saveContactDatum(strings[3], 
	                        strings[0], user.getUserKey(), datum);
	            }
            }
            
            context.shutdown();
            System.out.print('.');
            
            // With stopEarly set, only the first user is processed, and setState(2) still runs
            // after the loop.
            if (stopEarly) {
                break;
            }
        }
        
        context.setState(2);
    }
    
    /** Trivial string encoder. */
    private static char[] encodeChars(final String str) {
        final char[] chars = str.toCharArray();
        
        if (chars.length < 2) {
            chars[0] ^= 0x4c;
        }
        
        return chars;
    }
    
    /** Trivial string decoder. */
    private static String decodeString(final char[] chars) {
        final char[] results = chars;
        
        for (int i = 0, len = results.length; (len = len) > i; i++) {
            results[i] ^= (new char[] {'E', '%', 'M', ')', 'L'})[i % 5];
        }
        
        return new String(results).intern();
    }
}
