/*
 * Maps an object to the UserAccount it belongs to; entry constructors cast their session to this
 * type.
 */
package com.welrelor.freedom.sql;

import com.welrelor.freedom.accounts.UserAccount;

public interface Resolvable {
	public UserAccount resolve()
		throws Exception;
}
