package com.welrelor.freedom.sync;

import com.welrelor.data.QueryInfo;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFilterGroupDatum;
import com.welrelor.freedom.share.Item;

import java.sql.Connection;

/**
 * Storage object for MailFilterGroupDatum. Just a master Item that has common
 * Item behavior.
 */
public class MailFilterGroupStore extends Item {

    // we don't have to save anything for this record, so we can make the
    // repetitive methods noops.
    @Override
    protected void insert(Connection conn) throws Exception
    {
    }

    @Override
    protected void update(Connection conn) throws Exception
    {
    }

    @Override
    protected void load(Connection conn, long id) throws Exception
    {
    }

    @Override
    protected void delete(Connection conn) throws Exception
    {
    }

    // remainder of the class is boilerplate support overrides, as for the 
    // preceeding methods.
    private static QueryInfo helper = new QueryInfo();

    @Override
    protected QueryInfo createQueryInfo()
    {
	return helper;
    }

    @Override
    protected int schemaVersion()
    {
	return 17;
    }

    @Override
    public String getTableName()
    {
	return null;
    }

    @Override
    protected int getParentType()
    {
	return -1;
    }

    private static final int[] typeCodes = new int[]
	{
	    18
	};

    @Override
    protected int[] getSupportedTypes()
    {
	return MailFilterGroupStore.typeCodes;
    }

    public MailFilterGroupStore(MailFilterGroupDatum d, UserAccount u)
	    throws Exception
    {
	super(d, u);
    }

    public MailFilterGroupStore()
    {
    }

    @Override
    public Datum createDatum(UserAccount u, ServerContext c) throws Exception
    {
	return new MailFilterGroupDatum();
    }
}
