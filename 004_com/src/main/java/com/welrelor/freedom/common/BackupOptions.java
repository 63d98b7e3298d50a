package com.welrelor.freedom.common;

/**
 * Holds options used for creating a backup.
 */
public class BackupOptions {

	/**
	 * If set to true, the local database will be backed up.
	 */
	public boolean backupEmbeddedDb;

	/**
	 * If set to true, the configuration files will be backed up.
	 */
	public boolean backupConfigurationFiles;

	/**
	 * If set to true, the user-files will be backed up.
	 */
	public boolean backupUserFolders;

	/**
	 * If set to true, the mailqueues will be backed up.
	 */
	public boolean backupMailqueues;

	/**
	 * If set to true, the mails will be backed up.
	 */
	public boolean backupUserMail;

	/**
	 * If set to true, the calendars will be backed up.
	 */
	public boolean backupCalendars;

	/**
	 * If set to true, the contacts will be backed up.
	 */
	public boolean backupContacts;

	/**
	 * If set to true, a success message will be sent.
	 */
	public boolean notifyOnSuccess;

	/**
	 * The base path of the backup.
	 */
	public String basePath;

	/**
	 * The backup file will be temporarily written to this path.
	 */
	public String tmpPath;

	/**
	 * The count of old backups to keep.
	 */
	public int keepOld;

}
