/*
 * Lazily created single instance that reads POP3 accounts through two mappings: one keyed on the
 * owner column to list an owner's account ids, and one keyed on ID to load one account.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.persistency.query.Query;

public class AccountRegistry
{
	private static AccountRegistry instance;
	private AccountMapping downerMapping = new AccountMapping(this, true);
	private AccountMapping plainMapping;
	
	public Object[] listIds(long ownerId) throws Exception
	{
		Query query = downerMapping.buildQuery();
		query.setLong(1, ownerId);
		return query.all().toArray();
	}

	public Pop3Account loadAccount(long id) throws Exception
	{
		Query query = plainMapping.buildQuery();
		query.setLong(1, id);
		Pop3Account account = (Pop3Account) query.first();
		// A missing row becomes ObjectNotFoundException, so this method never returns null.
		if (account == null)
		{
			throw new ObjectNotFoundException(id);
		}
		else
		{
			return account;
		}
	}

	public static AccountRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new AccountRegistry();
		}
		return instance;
	}

	private AccountRegistry()
	{
		plainMapping = new AccountMapping(this, false);
	}
}
