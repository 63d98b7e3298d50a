/*
 * Gives each domain that has users two domain.custom preferences, announcements_num and
 * announcements_mboardid, both set to "0". For each such domain, the account found by the domain's
 * id is used to read announcements_num through the UserPref service. Only when that read comes
 * back null are both values written, so a domain that already has a value keeps it.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.api.ServerContext;

import java.util.Iterator;

/**
 * Adds to all existing domains their default settings
 * 
 */
public class Patch20030605 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20030605...");

        Iterator domainsIt = server.getSecurityManager().openSession();
        
        while ( domainsIt.hasNext() ) {
            
            UserDomain domain = (UserDomain)domainsIt.next();
		    // Domains with no users are skipped before any account lookup is made.
		    if( domain.countUsers() > 0 ) {
			
		    	UserAccount account = server.getSecurityManager().findUserById( domain.getId() );
		        String value = (String)server.invokeService("UserPref", "getUserPreference", account.getUserEntry(), "domain.custom", "announcements_num");
	    		if (value == null) {
    	    		server.invokeService("UserPref", "setUserPreference", account.getUserEntry(), "domain.custom", "announcements_num", "0");
    	    		server.invokeService("UserPref", "setUserPreference", account.getUserEntry(), "domain.custom", "announcements_mboardid", "0");
    	    	}
    	    }

    	}

    }

}
