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

	public UserAccount getRealUser()
	{
		return real;
	}

	public UserAccount getSuperUser()
	{
		return superu;
	}
}
