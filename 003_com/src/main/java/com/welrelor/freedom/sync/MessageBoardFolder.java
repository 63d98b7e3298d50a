/*
 * Represents a message board folder as an Item that keeps no fields of its own, relying on Item
 * for its name and id. Its insert, update, load and delete overrides have empty bodies, and
 * getTableName returns null. It is built from a MessageBoardFolderDatum and turned back into one
 * that carries the name and id.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.QueryInfo;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageBoardFolderDatum;
import com.welrelor.freedom.share.Item;

import java.sql.Connection;

// Represents a message board folder.
public class MessageBoardFolder extends Item {
    /**
     * One QueryInfo shared by all folders and returned by createQueryInfo.
     */
    private static QueryInfo metadata;
    static {
        metadata = new QueryInfo();
    }
    /**
     * Single-entry array returned by getSupportedTypes; every caller receives this same instance.
     */
    private static final int[] idColumns = {4};
    @Override
    protected int getParentType() {
        return -1;
    }

    @Override
    protected void insert(Connection conn) throws Exception {
    }

    @Override
    protected void update(Connection conn) throws Exception {
    }

    @Override
    protected void load(Connection conn, long id) throws Exception {
    }

    @Override
    protected void delete(Connection conn) throws Exception {
    }

    @Override
    protected QueryInfo createQueryInfo() {
        return metadata;
    }

    @Override
    protected int schemaVersion() {
        return 5;
    }

    @Override
    public String getTableName() {
        return null;
    }

    @Override
    protected int[] getSupportedTypes() {
        return idColumns;
    }

    // Construct a message board item.
    public MessageBoardFolder() {
    }

    // Create a message board folder from a datum object.
    public MessageBoardFolder(UserAccount user, MessageBoardFolderDatum d) throws Exception {
        // All state comes from the base constructor, since this class declares no fields.
        super(d, user);
    }

    // Create a message board folder datum.
    @Override
    public Datum createDatum(UserAccount owner, ServerContext server) throws Exception {
        // The name comes from Item's getName, and the id is copied so the datum refers to the same
        // folder.
        MessageBoardFolderDatum d = new MessageBoardFolderDatum(getName());
        d.setId(getId());
        return d;
    }
}
