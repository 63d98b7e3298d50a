/*
 * Copies each account's username into the 'username' attribute of that account's personal contact.
 * It walks every domain from the security manager, then every user record of that domain. For each
 * one it loads the personal contact through the contacts service, sets the attribute and saves the
 * contact back. An exception from any call stops the walk, and contacts saved before it stay
 * updated.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.UserEntry;

import java.util.Iterator;

/**
 * Patch to update existing UserAccounts with the new 'username' attribute in
 * their personal contacts.
 *
 */
public class Patch20030415 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20030415...");

        Iterator domains = server.getSecurityManager().openSession();
        while (domains.hasNext()) {
            UserDomain domain = (UserDomain) domains.next();
            Iterator accounts = server.getSecurityManager().getUserRecords(domain.getId());
            while (accounts.hasNext()) {
                UserAccount account = (UserAccount) accounts.next();
                UserEntry entry = account.getUserEntry();
                // The contact is fetched, changed and then saved whole, so the save carries all
                // its other attributes along with the new one.
                Contact contact = (Contact) server.invokeService("ContactsService", "getPersonalContact", entry);
                contact.setAttribute("username", account.getUsername());
                server.invokeService("ContactsService", "savePersonalContact", entry, contact);
            }
        }
    }

}
