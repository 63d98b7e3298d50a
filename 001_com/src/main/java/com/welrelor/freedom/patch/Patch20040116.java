/*
 * Fills in blank username and email attributes on each account's personal contact. It walks every
 * id returned by findAll and loads the account and its contact. When either attribute is empty, it
 * sets username to the account name and email to username@domain. It saves through ContactsService
 * only when something changed. Domain names are cached by domain id in domainnames, so each domain
 * is looked up once.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.ContactFields;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.accounts.UserAccount;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class Patch20040116 implements ContactFields,Patch {
	public void destroy() throws Exception {
	}

	public void init(ServerContext server) throws Exception {
        server.getLogger().log(1,"Applying Patch 20040116...");

        HashMap domainnames = new HashMap();
        
        Collection ids = server.getSecurityManager().findAll();
        Iterator it = ids.iterator();
        while (it.hasNext()) {
        	Long id = (Long)it.next();
            UserAccount account = server.getSecurityManager().findUserByKey(id.longValue());
            Contact contact = account.getContact(server);
            boolean save = false;
            if (contact.getAttribute("username").length() == 0) {
            	contact.setAttribute("username",account.getUsername());
            	save = true;
            }
            if (contact.getAttribute("email").length() == 0) {
            	Long domainId = new Long(account.getDomainId());
            	String domainName = (String)domainnames.get(domainId);
            	if (domainName == null) {
            		domainName = server.getSecurityManager().getDomain(domainId.longValue()).getName();
            		domainnames.put(domainId,domainName);
            	}
            	contact.setAttribute("email",account.getUsername() + '@' + domainName);
            	save = true;
            }
            if (save) {
            	server.invokeService("ContactsService","savePersonalContact",account.getSession(),contact);
            }
            server.shutdown();
            // One dot is printed per account as a progress marker.
            System.out.print('.');
        }
    	server.handleCode(2);
   }
}
