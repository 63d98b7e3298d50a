/*
 * Grants five basic use permissions to user class 89 of every domain whose account lookup by
 * domain id succeeds; a domain where the lookup throws FormattedError is skipped. Class 89 is the
 * id Patch20031004 gives to users whose utype was 1.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.UserPermissions;

import java.util.Iterator;

/**
 * Grants the basic use permissions to the user class 89 of every domain
 * 
 */
public class Patch20031005 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20031005...");

        Iterator domainsIt = server.getSecurityManager().openSession();
        while ( domainsIt.hasNext() ) {
        	UserDomain domain = (UserDomain) domainsIt.next();
        	UserAccount user = null;
        	UserAccount account;
        	try {
        		account = server.getSecurityManager().findUserById(domain.getId());
        	} catch(FormattedError fe) {
         		continue;
    		}
    		
    		// The existing class is loaded and changed in memory by the grant calls. It is then
    		// written back whole through updateUserClass, so permissions it already held stay in
    		// place.
    		UserPermissions up = server.getSecurityManager().findByCommunityAndId(domain.getId(), 89L);
			up.grant("use_calendars");
			up.grant("use_messenger");
			up.grant("use_files");
			up.grant("use_calendars");
			up.grant("use_messageboards");
			up.grant("use_contacts");

			server.invokeService("CommunityManagerService", "updateUserClass", account.getUserEntry(), new Long(domain.getId()), up);
    		
   		}

    }

}
