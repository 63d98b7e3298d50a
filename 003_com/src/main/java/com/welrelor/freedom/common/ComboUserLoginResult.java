/*
 * Holds the account that logged in and an optional second account.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.accounts.UserAccount;

/**
 * represents the 'real' or 'assume' login results
 */
public class ComboUserLoginResult {

	private UserAccount real;

	/**
	 * Null when the one-argument constructor was used.
	 */
	private UserAccount superUser;

	public ComboUserLoginResult(UserAccount real) {
		this(real, null);
	}

	public ComboUserLoginResult(UserAccount real, UserAccount superUser) {
		this.real = real;
		this.superUser = superUser;
	}

	public UserAccount getRealUser() {
		return real;
	}

	public UserAccount getSuperUser() {
		return superUser;
	}

}
