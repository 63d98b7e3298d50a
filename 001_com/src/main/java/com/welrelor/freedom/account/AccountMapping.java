/*
 * Query setup for the POP3 account table that yields Pop3Account objects, with its single key
 * column chosen by the downerUser flag given at construction.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.SqlPersistentObject;

class AccountMapping extends SqlStatementBase
{
	boolean downerUser = false;
	
	protected void configure(FieldNameVisitor visitor)
	{
		// True picks the owner column that AccountRegistry.listIds binds the owner id to; false
		// picks ID, used by loadAccount.
		if (downerUser)
		{
			visitor.addFieldName("IDowneruser");
		}
		else
		{
			visitor.addFieldName("ID");
		}
	}
	
	@Override
	protected SqlPersistentObject createChild2()
	{
		return new Pop3Account();
	}

	@Override
	protected String getTableName() throws Exception
	{
		return Pop3Account.getAccountTableName();
	}

	protected AccountMapping(AccountRegistry registry, boolean downerUser)
	{
		this.downerUser = downerUser;
	}
}
