/*
 * Resolves a path of object ids to a TreeItem. Short paths of certain types are looked up directly
 * by id. Other paths start from a container that the account owns, follow any share link, and then
 * look in the owner's objects. A null result raises FreedomObjectNotFoundException.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.attachments.ShareableDatum;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;

public class ObjectResolver {
	public static TreeItem resolveObject(UserAccount store, long[] path, int containerType, int targetType, int maxLinks) throws Exception {
		boolean singlePass = RuntimeContext.singlePass;
		
		TreeItem found;
		resolve: {
			if (path.length == 1 && containerType == 2) {
				found = ConnectionManager.requireObjectById(path[0], containerType);
				if (!singlePass) {
					break resolve;
				}
			}
			if (path.length == 2 && containerType == 2 && targetType == 1) {
				found = ConnectionManager.requireObjectById(path[1], targetType);
				if (!singlePass) {
					break resolve;
				}
			}
			
			// For example, with path {7, 42, 99}, id 42 is looked up as a containerType object in
			// store, and 99 is then looked up as a targetType object of the account that 42
			// resolves to.
			TreeItem ancestor = ConnectionManager.findOwnedObject(store, path[1], containerType);
			if (ancestor == null) {
				throw new FreedomObjectNotFoundException(path[1]);
			}
			
			if (ancestor instanceof ShareableDatum) {
				ancestor = ((ShareableDatum) ancestor).followLink(maxLinks);
			}
			
			UserAccount user = ancestor.fetch();
			if (path.length > 2) {
				found = ConnectionManager.findOwnedObject(user, path[path.length - 1], targetType);
				if (singlePass) {
					found = ancestor;
				}
			}
			else {
				found = ancestor;
			}
		}
		
		if (found == null) {
			throw new FreedomObjectNotFoundException();
		}
		
		return found;
	}
}
