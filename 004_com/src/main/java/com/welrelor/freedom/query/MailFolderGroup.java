/*
 * Groups mail folders as a MailFolder subclass with type code 24, no parent type (-1) and child
 * type codes 13 and 14, which are MailFolder's and MailOutFolder's type codes. Its persistence
 * methods do nothing and getTableName returns null. buildDatum returns a MailFolderGroupDatum of
 * name and id, and getDataDir resolves a directory under MailManager.rootDir for the fetched
 * account.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.common.MailInFolderDatum;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;

import java.io.File;
import java.sql.Connection;

public class MailFolderGroup
        extends MailFolder {
    protected void insert(Connection c) throws Exception {
    }

    protected void update(Connection c) throws Exception {
    }

    protected void load(Connection c, long id) throws Exception {
    }

    protected void delete(Connection c) throws Exception {
    }

    @Override
    protected TableMetadata createPlan() {
        return tableMetadata;
    }

    @Override
    protected int getTypeCode() {
        return 24;
    }

    public String getTableName() {
        return null;
    }

    @Override
    protected int getParentTypeId() {
        return -1;
    }

    @Override
    protected int[] getChildTypes() {
        return TYPE_IDS;
    }

    public MailFolderGroup() {
    }

    public MailFolderGroup(UserAccount ac, MailFolderGroupDatum df) throws Exception {
        // The group datum is rewrapped as a MailInFolderDatum with the same name, because the
        // superclass constructor takes a MailFolderDatum.
        super(new MailInFolderDatum(df.getName()), ac);
    }

    @Override
    public Datum buildDatum(UserAccount user, ServerContext ctx) throws Exception {
        MailFolderGroupDatum mgd = new MailFolderGroupDatum(this.getName());
        mgd.setId(this.getId());
        return mgd;
    }

    public File getDataDir() throws Exception {
        // The directory comes from the connection handler, given the root mail directory and the
        // account returned by fetch.
        return ConnectionManager.getHandler().resolveDir(MailManager.rootDir, this.fetch());
    }

    private static TableMetadata tableMetadata = new TableMetadata();
    private static final int[] TYPE_IDS = new int[]{13, 14};
}
