/*
 * Delivers a one-time notice mail asking the administrator to migrate the database when the
 * database type code is 2; other codes do nothing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.support.DatabaseType;

/**
 * Notifies the administrator that the database engine in use should be migrated.
 * 
 */
public class Patch20030621 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20030621...");

		if( DatabaseType.getDatabaseTypeCode() == 2 ) {
		
		   	// The mail belongs to the account returned by newUser() and is saved straight into its
		   	// "in" folder by the mail service's saveNewMail call; no sending step appears here.
		   	UserAccount account = server.getSecurityManager().newUser();
    		MailMessage m = new MailMessage();
		    // Sender and blind-copy address are both the plain name "admin".
		    m.senderAddress = "admin";
    		m.subject = "Database migration";
		    m.bccAddresses = "admin";
    		m.encoding = "Dear Quillbox Administrator,\n"
		    	+ "with the release 2.0 Quillbox supports a new embedded database engine, McKoi Database.\n"
    			+ "This replaces HypersonicSQL, the database that you are using at the moment.\n\n"
	    		+ "The new database engine shows better performance and reliability, and we strongly recommend to migrate to it.\n\n"
		    	+ "As an alternative, you can migrate your data to an external database (Quillbox currently support SQL Server 2000 "
    	    	+ "and PostgreSQL. Support for MySQL is due soon).\n\n"
		    	+ "A migration wizard to guide you through the process is available at http://www.quillbox.example/tools.html .\n\n"
    	    	+ "We apologize for the inconvenience, as we do our best to provide you with a better product and service.\n\n"
    	    	+ "The Quillbox Team";
		    // The date is the current time in milliseconds since the epoch, that is, the moment
		    // the patch runs.
		    m.date = System.currentTimeMillis();
			server.invokeService("MailService", "saveNewMail", account.getUserEntry(), m, "in");
	
        }
    }

}
