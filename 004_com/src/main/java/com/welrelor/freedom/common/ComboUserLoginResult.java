package com.welrelor.freedom.common;

import com.welrelor.freedom.user.UserAccount;

public class ComboUserLoginResult
{
	private UserAccount real;
	private UserAccount superu;

	public ComboUserLoginResult(UserAccount real)
	{
		this(real, null);
	}

	public ComboUserLoginResult(UserAccount real, UserAccount superu)
	{
		this.real = real;
		this.superu = superu;
	}

	/** The result for accounts of 003's callers: it holds the accounts of the same ids. */
	public ComboUserLoginResult(com.welrelor.freedom.accounts.UserAccount real,
			com.welrelor.freedom.accounts.UserAccount superu) throws Exception
	{
		this(UserAccount.forAccount(real), UserAccount.forAccount(superu));
	}

	public UserAccount getRealUser()
	{
		return real;
	}

	public UserAccount getSuperUser()
	{
		return superu;
	}
}
