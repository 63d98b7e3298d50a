package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.LeveledLogger;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * This patch removes from each domain's user directory the community entries
 * whose community no longer exists.
 * 
 */
public class Patch20030614 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20030614...");
        DomainDao dao = server.getSecurityManager();

        Iterator domainIt = dao.openSession();
        UserDomain domain = null;
        while ( domainIt.hasNext() ) {
        	domain = (UserDomain) domainIt.next();

		    long id = domain.getId();
			String name = domain.getName();
        	UserAccount user = null;
        	UserAccount account;
        	try {
        		// A lookup failure skips this domain; the remaining domains are still
        		// processed.
        		account = dao.findUserById(domain.getId());
        	} catch(FormattedError fe) {
         		server.getLogger().log(1, "Patch 20030614: account lookup failed for domain " + name);
         		continue;
    		}

        	ContactFolder root = (ContactFolder) server.invokeService("ContactsService", "getTreeFolders", account.getUserEntry());
    		// Get the subfolder's contents
    		ContactFolder communityColl = (ContactFolder) root.getChildByName("User directory");
    		// Every domain's tree is expected to have a "User directory" folder. Each child folder
    		// name is taken as a community name. Patch20030917 renames older "[User directory]"
    		// entries to this name.
    		Enumeration subFolders = communityColl.children();
		    while (subFolders.hasMoreElements()) {
    			String cname = ((ContactFolder)subFolders.nextElement()).getName();
	    		// if the community does not exist any longer delete the entry
    			if(null == dao.findCommunityByNameAndDomain(cname, domain.getId())) {
		    		UserEntry personalContact = dao.findUserById(id).getUserEntry();
    				server.invokeService("ContactsService", "removeCommunityDirList", personalContact, cname);
			        // Each removal is logged at level 2 with the domain and community names.
			        LeveledLogger.getInstance().log(2, "Removed orphan community entry from domain " + name + " : " + cname);
   				}
		    }

	    }
    }
}
