/*
 * Represents a calendar folder as an Item that keeps no row of its own: its insert, update, load
 * and delete hooks are empty and getTableName returns null. It reports no parent type (-1) and
 * accepts children of type 9, the parent type that CalendarReminderSync declares, and createDatum
 * turns it back into a CalendarFolderDatum carrying its name and id.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.QueryInfo;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.CalendarFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.share.Item;

import java.sql.Connection;

/**
 * A synchronized Calendar folder.
 * 
 */
public class CalendarFolderSync extends Item {
	private static final int[] typeIds = new int[] {9};
	/**
	 * One QueryInfo shared by every instance; createQueryInfo hands back this same object instead
	 * of building a new one per call.
	 */
	private static QueryInfo syncState = new QueryInfo();
	
	@Override
	protected void insert(Connection con) throws Exception {
	}
	@Override
	protected void update(Connection con) throws Exception {
		
	}
	@Override	
	protected void load(Connection con, long id) throws Exception {
		
	}
	@Override
	protected void delete(Connection con) throws Exception {
		
	}

	public CalendarFolderSync() {
	}
	
	public CalendarFolderSync(CalendarFolderDatum datum, UserAccount context) throws Exception {
		super(datum, context);
	}
	@Override
	protected int getParentType() {
		return -1;
	}
	
	@Override
	protected int[] getSupportedTypes() {
		return typeIds;
	}
	@Override
	protected QueryInfo createQueryInfo() {
		return syncState;
	}
	@Override
	protected int schemaVersion() {
		return 8;
	}
	@Override
	public String getTableName() {
		return null;
	}
	@Override
	public Datum createDatum(UserAccount context, ServerContext itemContext) throws Exception {
		// Only the name and id are carried over, because this class stores no other state.
		CalendarFolderDatum folder = new CalendarFolderDatum(getName());
		folder.setId(getId());
		return folder;
	}
}
