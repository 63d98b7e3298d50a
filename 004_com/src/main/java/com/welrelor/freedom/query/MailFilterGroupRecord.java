/*
 * Tree node for a group of mail filters. It reports type code 17, has no parent type (-1) and
 * accepts children of type 18, the code MailFilterRecord reports. Its insert, update, load and
 * delete hooks do nothing, and it names no table.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFilterGroupDatum;
import com.welrelor.freedom.user.UserAccount;

import java.sql.Connection;

public class MailFilterGroupRecord extends TreeItem
{
    protected void insert(Connection connection) throws Exception
    {
    }

    protected void update(Connection connection) throws Exception
    {
    }

    protected void load(Connection connection, long id) throws Exception
    {
    }

    protected void delete(Connection connection) throws Exception
    {
    }

    /**
     * A single metadata instance shared by every group record and returned by createPlan.
     */
    private static TableMetadata tableMetadata = new TableMetadata();

    protected TableMetadata createPlan()
    {
        return tableMetadata;
    }

    public int getTypeCode()
    {
        return 17;
    }

    public String getTableName()
    {
        return null;
    }

    protected int getParentTypeId()
    {
        return -1;
    }

    protected int[] getChildTypes()
    {
        return typeCodes;
    }

    private static final int[] typeCodes = new int[] {18};

    public MailFilterGroupRecord(MailFilterGroupDatum m, UserAccount account) throws
        Exception
    {
        super(m, account);
    }

    public MailFilterGroupRecord()
    {

    }

    /**
     * Returns a new empty datum; neither the id nor the name of this record is copied into it.
     */
    public Datum buildDatum(UserAccount account, ServerContext serverContext) throws Exception
    {
        return new MailFilterGroupDatum();
    }
}
