/*
 * Creates a default normal user class for each domain through the community manager service. When
 * Patch20031004 found users whose utype was not 1, it also creates a Guest class and a Restricted
 * class. Each domain is reached by looking up an account with the domain's id, and a domain whose
 * lookup throws FormattedError is skipped without a log entry. The Guest and Restricted ids are
 * the same constants Patch20031004 wrote into USERS.userclass for former utype 2 and 3 rows, so
 * those users point at these classes.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.UserPermissions;

import java.util.Iterator;

/**
 * Creates a default normal user class for all existing domains
 * 
 */
public class Patch20031004b implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20031004b...");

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
    		
    		// The domain id is handed to the service boxed as a Long object.
    		Long lid = new Long(domain.getId());
    		// create a default normal user class
    		server.invokeService("CommunityManagerService", "createDefaultNormalUserClass", account.getUserEntry(), lid);
    		
	        // do we need to create the restricted and guest user classes?

	    	if( Patch20031004.createUserClasses ) {
			   	
	            // Guest gets six permissions: my_calendar plus use_calendars, use_contacts,
	            // use_messageboards, use_files and use_messenger.
	            UserPermissions guestClass =
                	new UserPermissions(
    	                Patch20031004.USERCLASS_GUEST_ID, "Guest",
						new String[] { 
							"my_calendar",
							"use_calendars",
							"use_contacts",
       		               	"use_messageboards",
							"use_files",
							"use_messenger",
						}
        		    );
	            server.invokeService("CommunityManagerService", "updateUserClass", account.getUserEntry(), lid, guestClass);

    	        // Restricted gets the same six plus ten more, sixteen in all. The extra ten are
    	        // use_email, use_external_pop3, edit_mail_filter, edit_preferences,
    	        // change_password and five create_ rights.
    	        UserPermissions restrictedClass =
        		        new UserPermissions(
                    	    Patch20031004.USERCLASS_RESTRICTED_ID, "Restricted",
	                        new String[] { 
    	                        "use_email",
                	            "my_calendar",
                    	        "create_calendar",
                        	    "use_external_pop3",
        	                    "create_file_root",
	    	                    "create_contact_folder",
	    	                    "create_message_board",
	    	                    "create_mail_folder",
	    	                    "edit_mail_filter",
	    	                    "edit_preferences",
	    	                    "change_password",
								"use_calendars",
	                            "use_contacts",
                        	    "use_messageboards",
	                            "use_files",
	                            "use_messenger",
                	        }
            	    );
	            server.invokeService("CommunityManagerService", "updateUserClass", account.getUserEntry(), lid, restrictedClass);

           	}
    		
   		}

    }

}
