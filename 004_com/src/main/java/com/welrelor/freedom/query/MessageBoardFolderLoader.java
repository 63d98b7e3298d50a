/*
 * A TreeItem for message-board folders that keeps no storage of its own: insert, update, load and
 * delete do nothing, and getTableName returns null. It reports type code 5, parent type -1 and one
 * child type, 4. buildDatum turns its name and id into a MessageBoardFolderDatum.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageBoardFolderDatum;
import com.welrelor.freedom.user.UserAccount;

import java.sql.Connection;

public class MessageBoardFolderLoader extends TreeItem {

    private static final int MESSAGE_BOARD_PARENT_CODE = -1;
    /**
     * One TableMetadata shared by every instance and handed out by createPlan.
     */
    private static TableMetadata tableMetadata = new TableMetadata();
    private static final int[] children = new int[] {
            4
    };


    protected void insert(Connection db) throws Exception {
        // Does nothing.
    }

    protected void update(Connection db) throws Exception {
        // Does nothing.
    }

    protected void load(Connection db, long id) throws Exception {
        // Does nothing.
    }

    protected void delete(Connection db) throws Exception {
        // Does nothing.
    }

    protected TableMetadata createPlan() {
        return tableMetadata;
    }

    protected int getTypeCode() {
        return 5;
    }

    public String getTableName() {
        return null;
    }

    protected int getParentTypeId() {
        return MESSAGE_BOARD_PARENT_CODE;
    }

    protected int[] getChildTypes() {
        return children;
    }

    public MessageBoardFolderLoader()
    {
        super();
    }
    
    /**
     * Passes the datum before the account, the order TreeItem's constructor takes them.
     */
    public MessageBoardFolderLoader(UserAccount who, MessageBoardFolderDatum m) throws Exception
    {
        super(m, who);
    }

    /**
     * The user and cache are unused; only the name and id are copied.
     */
    public Datum buildDatum(final UserAccount user, final ServerContext cache)
            throws Exception {
        MessageBoardFolderDatum m = new MessageBoardFolderDatum(this.getName());
        m.setId(getId());
        return m;
    }
}
