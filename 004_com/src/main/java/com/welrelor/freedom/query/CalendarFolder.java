/*
 * Represents a calendar folder as a tree item with type code 8 whose only child type code is 9.
 * Its insert, update, load and delete methods do nothing, so this class reads and writes no
 * columns of its own. buildDatum turns it into a CalendarFolderDatum that carries just its name
 * and id.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.CalendarFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.user.UserAccount;

import java.sql.Connection;

public class CalendarFolder extends com.welrelor.freedom.attachments.TreeItem {
    @Override
    protected int getParentTypeId() {
        // -1 is returned in place of a parent type code, while CalendarReminder returns 9 here.
        return -1;
    }

    @Override
    protected int[] getChildTypes() {
        // Type code 9 is the one CalendarReminder reports as its parent type.
        return TYPE_IDS;
    }

    @Override
    protected TableMetadata createPlan() {
        return tableMetadata;
    }

    @Override
    protected int getTypeCode() {
        return 8;
    }

    @Override
    public String getTableName() {
        // No table name is given, which matches the empty persistence methods below.
        return null;
    }

    public CalendarFolder() {
    }

    protected void insert(Connection c) throws Exception {
    }

    protected void update(Connection c) throws Exception {
    }

    protected void load(Connection c, long id) throws Exception {
    }

    protected void delete(Connection c) throws Exception {
    }

    public CalendarFolder(CalendarFolderDatum cfd, UserAccount ac) throws Exception {
        super(cfd, ac);
    }

    @Override
    public Datum buildDatum(UserAccount user, ServerContext ctx) throws Exception {
        CalendarFolderDatum calendarFolder = new CalendarFolderDatum(this.getName());
        calendarFolder.setId(this.getId());
        return calendarFolder;
    }

    private static final int[] TYPE_IDS = new int[]{9};
    private static TableMetadata tableMetadata = new TableMetadata();
}
