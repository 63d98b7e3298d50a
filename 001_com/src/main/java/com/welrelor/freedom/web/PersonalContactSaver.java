/*
 * Creates a user account from positional params and saves a personal contact for it: it parses a
 * megabyte quota, resolves a user class by name in the domain, creates the user through DomainDao,
 * then sends the contact's names, email and username to the ContactsService.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.NamedObjectNotFoundException;
import com.welrelor.freedom.model.TreeNode;

import javax.servlet.http.HttpServletRequest;

class PersonalContactSaver
implements ServiceAction
{
	public void invoke(DomainDao storage, Community community, String[] params, HttpServletRequest request, long domainId)
    throws Exception
    {
        // params[3] is in megabytes: 10 gives a storage quota of 10485760 bytes and a mail quota
        // of 12582912, which is 1.2 times storage.
        long quotaMegabytes = Long.parseLong(params[3]);
        long storageQuota;
        long mailQuota;
        // -1 means unlimited for both quotas
        if (quotaMegabytes != -1) {
            storageQuota = quotaMegabytes * 1048576;
            mailQuota = (long)(storageQuota * 1.2D);
        } else {
            storageQuota = -1L;
            mailQuota = -1L;
        }
        String userClassName = params[4];

        // The class name is translated through the session's message bundle under userclass before
        // the lookup.
        String bundleCode = BaseServlet.getBundleCode(request.getSession(false));

        userClassName = Messages.lookupOrFallback(bundleCode, "userclass", userClassName);

        TreeNode userClass = storage.findByCommunityAndName(domainId, userClassName);
        // A missing class aborts before any user is created.
        if (userClass == null) {
            throw new NamedObjectNotFoundException(userClassName);
        }
        // params[1] and params[2] go to createUser, with the mail quota passed before the storage
        // quota.
        UserAccount account = storage.createUser(community, params[1], params[2], mailQuota, storageQuota, userClass.getContent());

        Contact contact = new Contact();
        contact.setAttribute("first", params[5]);
        contact.setAttribute("middle", params[6]);
        contact.setAttribute("last", params[7]);
        // The email is the new username, @, and the name of the domain found by the account's
        // domain id.
        contact.setAttribute("email", account.getUsername() + '@' + storage.findUserDomainByKey(account.getDomainId()).getName());

        contact.setAttribute("username", account.getUsername());
        BaseServlet.serviceLocator.callService("ContactsService", "savePersonalContact", new Object[] { account.getUserEntry(), contact });
    }

	/**
	 * Code 8 identifies this action.
	 */
	public int getCode()
    {
        return 8;
    }
}
