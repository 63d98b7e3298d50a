/*
 * Lets an object yield the UserAccount it belongs to. NamedRecord and PageRecord use this to find
 * the owner of the object they attach to.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.freedom.user.UserAccount;

public interface Fetchable {
	public UserAccount fetch() throws Exception;
}
