/*
 * Immutable pair of user accounts; the one-argument form leaves the second account null.
 */
package com.welrelor.freedom.model;

import com.welrelor.freedom.accounts.UserAccount;

public class SyncPair
{

	public UserAccount getSecond()
    {
        return second;
    }

	public UserAccount getFirst()
    {
        return first;
    }

	private UserAccount second;
	
	private UserAccount first;

	public SyncPair(UserAccount first, UserAccount second)
	{
		this.first = first;
		this.second = second;
	}

	public SyncPair(UserAccount first)
	{
		this(first, null);
	}

}
