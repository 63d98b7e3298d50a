/*
 * Grants send_emailoutside and learn_antispam to every permission set found for each domain, and
 * saves each set through the CommunityManagerService updateUserClass call. Domains come from the
 * security manager's iterator. For each domain, the account looked up by the domain's id supplies
 * the session used for the update.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.model.UserPermissions;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.persistency.PersistentObject;

import java.util.Collection;
import java.util.Iterator;

public class Patch20031229a implements Patch {
	public void destroy() throws Exception {
	}
	
	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1,"Applying Patch 20031229a...");
		
		Iterator it = server.getSecurityManager().openSession();
		while (it.hasNext()) {
			PersistentObject domain = (UserDomain)it.next();
			UserAccount admin = null;
			UserAccount domainAccount = null;
			try {
				domainAccount = server.getSecurityManager().findUserById(domain.getId());
			} catch (FormattedError ex) {
				// A domain with no account under its id is skipped entirely, because that
				// account's session is needed for every update below.
				continue;
			}
			
			Collection classes = server.getSecurityManager().findByCommunity(domain.getId());
			Iterator it2 = classes.iterator();
			while (it2.hasNext()) {
				UserPermissions up = (UserPermissions)it2.next();
				up.grant("send_emailoutside");
				up.grant("learn_antispam");
				
				server.invokeService("CommunityManagerService","updateUserClass",domainAccount.getSession(),new Long(domain.getId()),up);
			}
		}
		
	}
	
	
}
