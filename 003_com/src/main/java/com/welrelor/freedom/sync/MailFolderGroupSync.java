/*
 * Represents a group of mail folders as a MailFolderItem with no database row: insert, update,
 * load and delete are empty, and getTableName returns null. It has no parent type (-1) and accepts
 * children of types 13 and 14; MailOutFolderSync iterates its own entries as type 14. The
 * constructor wraps the group name in a MailInFolderDatum for the base class, and createDatum
 * builds a MailFolderGroupDatum with the name and id.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.QueryInfo;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.common.MailInFolderDatum;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.api.ServerContext;

import java.io.File;
import java.sql.Connection;

/**
 * Synchronized mail folder group.
 * 
 */
public class MailFolderGroupSync extends MailFolderItem  {
	/**
	 * Shared by all instances; createQueryInfo returns this one object.
	 */
	private static QueryInfo syncState = new QueryInfo();
	private static final int[] folderTypes = new int[] {13, 14};
	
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
	@Override
	protected QueryInfo createQueryInfo() {
		return syncState;
	}
	
	@Override
	protected int schemaVersion() {
		return 24;
	}
	
	@Override
	public String getTableName() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.welrelor.freedom.sync.MailFolderItem#getParentType()
	 */
	@Override
	protected int getParentType() {
		return -1;
	}
	@Override
	protected int[] getSupportedTypes() {
		return folderTypes;
	}

	public MailFolderGroupSync() {
	}

	/**
	 * The base class receives a MailInFolderDatum holding only the group's name; no other part of
	 * the group datum is kept.
	 */
	public MailFolderGroupSync(UserAccount context, MailFolderGroupDatum folder) throws Exception {
		super(new MailInFolderDatum(folder.getName()), context);
	}
	
	@Override
	public Datum createDatum(UserAccount context, ServerContext itemContext) throws Exception {
		MailFolderGroupDatum folderGroup = new MailFolderGroupDatum(getName());
		folderGroup.setId(getId());
		return folderGroup;
	}
	
	/* (non-Javadoc)
	 * @see com.welrelor.freedom.sync.MailFolderItem#getFolderFile()
	 */
	@Override
	public File getFolderFile() throws Exception {
		// The file is resolved by the database handler from MailService.storageDir and the owning
		// account, so every group of the same account gets the same file.
		return DatabaseManager.getHandler().resolveStorageFile(MailService.storageDir, getUserAccount());
	}
		
}
