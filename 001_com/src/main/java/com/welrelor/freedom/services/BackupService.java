/*
 * Runs backups of the mail queues, the user folders and the embedded database into a new
 * timestamped directory under a backup root, either on request or from a timer. init stores the
 * server context and reads the Backup settings through refreshScheduleOptions. When Automatic is
 * on, a one-shot TimerTask fires at the configured hour and minute, starts a backup only if today
 * is a selected weekday, and then schedules its own next run by calling refreshScheduleOptions
 * again. launchThread keeps at most one BackupTask thread alive through the backupThread field,
 * which is guarded by this object's monitor. Each task writes zip files, prunes older backup
 * directories and then clears that field.
 */
package com.welrelor.freedom.services;

import app.common.FileUtil;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.ItemOptions;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.SortUtil;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Handles backups
 */
public class BackupService implements ModuleLifecycle
{
	public static final String BACKUP_SECTION = "Backup";

	/**
	 * Its length is cut from the front of DB.Url to get the database configuration path, so the
	 * URL is expected to start with exactly this prefix.
	 */
	private String jdbcUrlPrefix = "jdbc:mckoi:local://";

	/**
	 * Non-null while a backup runs; it is set and cleared only under synchronized on this service,
	 * which is how launchThread refuses to start a second backup.
	 */
	private Thread backupThread;
	
	/**
	 * The one pending timer task; it is cancelled before a new one is made, so repeated refreshes
	 * never leave two runs queued.
	 */
	private ScheduledBackupTask scheduledTask;
	private int minute;
	private int hour;
	/**
	 * Used as a set: each key and value is the same Calendar day-of-week Integer.
	 */
	private HashMap scheduledDays = new HashMap();
		
	private ServerContext config;


	/**
	 * Reads Backup.* settings; an Hour outside 0..23 or a Minute outside 0..59 throws
	 * LocalizedException; when Automatic is false or absent, it only cancels any pending task.
	 */
	public void refreshScheduleOptions() throws Exception
	{
		ConfigProperties props = config.getProperties().subset(BACKUP_SECTION);
		if( props.getBooleanDefault("Automatic", false) ) {
			int value = props.getInt("Hour");
			if( value<0 || value>23)
				throw new LocalizedException("Invalid value for Backup.Hour: {0}", new Object[]{new Integer(value)});
			hour = value;

			value = props.getInt("Minute");
			if( value<0 || value>59)
				throw new LocalizedException("Invalid value for Backup.Minute: {0}", new Object[]{new Integer(value)});
			minute = value;

			scheduledDays.clear();
			// Day.0 to Day.6 map to Sunday to Saturday; for example Day.1=true stores
			// Calendar.MONDAY, which is 2.
			for(int d=0; d<7; d++) {
				if( props.getBoolean("Day." + d) ) {
					int day = 0;
					switch(d) {
						case 0: day = Calendar.SUNDAY; break;
						case 1: day = Calendar.MONDAY; break;
						case 2: day = Calendar.TUESDAY; break;
						case 3: day = Calendar.WEDNESDAY; break;
						case 4: day = Calendar.THURSDAY; break;
						case 5: day = Calendar.FRIDAY; break;
						case 6: day = Calendar.SATURDAY; break;
					}
					Integer i = new Integer(day);
					scheduledDays.put(i, i);
				}
			}

			// next run time
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 1);
			// Example: at 14:30 with Hour=9 and Minute=0, today's 09:00:01 has passed, so the run
			// moves to 09:00:01 tomorrow.
			if( cal.getTime().getTime() <= System.currentTimeMillis() )
				cal.add(Calendar.DATE, 1);

			// what the scheduled task backs up: the Backup settings, as the backup page sends them
			ItemOptions options = new ItemOptions();
			// Reused ItemOptions flags: locked means the database, selected means the mail queues,
			// readOnly means the user folders, matching the checks in BackupTask.run.
			options.locked = props.getBoolean("EmbeddedDatabase");
			options.selected = props.getBoolean("MailQueue");
			options.readOnly = props.getBoolean("UserFolders");
			config.setOption("BackupOptions", options);

			// start timer
			Timer timer = config.getTimer();
			if( scheduledTask != null ) {
				scheduledTask.cancel();
			}
			scheduledTask = new ScheduledBackupTask();
			LeveledLogger.getInstance().log(2, "Scheduling next backup check for " + cal.getTime());
			// One-shot schedule; the daily repeat comes from ScheduledBackupTask calling
			// refreshScheduleOptions after each firing.
			timer.schedule(scheduledTask, cal.getTime());
		}
		else {
			if( scheduledTask != null ) {
				scheduledTask.cancel();
				scheduledTask = null;
			}
		}
	}

	/**
	 * Deletes all but the last number entries of the backup root after sorting them by name;
	 * yyyyMMdd_HHmm names sort oldest first. With 7 directories and number 5, the first 2 are
	 * removed; if number is at least the count, maxFiles is zero or less and nothing is deleted.
	 */
	private void pruneOldBackups(String backupRoot, int number) throws Exception
	{
		File[] files = new File(backupRoot).listFiles();

		SortUtil.sort(files, new FileNameComparator());
		int maxFiles = files.length - number;
		for(int i=0; i<maxFiles; i++) {
			File file = files[i];
			boolean ok = FileUtil.deleteRecursive(file);
			if( !ok ) {
				config.getLogger().log(133, "Could not completely remove old backup directory: " + file.getAbsolutePath());
			}
			else {
				config.getLogger().log(133, "Removed old backup directory: " + file.getAbsolutePath());
			}
		}
	}

	private File createBackupDirectory(String backupRoot) throws Exception
	{
		File baseDir = new File(backupRoot);
		String dirname = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date());
		File dir = new File(baseDir, dirname);
		int i=1;
		// A second backup started in the same minute gets the suffix _1, a third _2, so an
		// existing backup is never reused.
		while( dir.exists() ) {
			dir = new File(baseDir, dirname + '_' + (i++));
		}
		dir.mkdirs();
		return dir;
	}

	/**
	 * Builds a staging directory mckoidb with data and log subdirectories, copies the database
	 * configuration file named in DB.Url, has the database write its backup into data, then zips
	 * the staging directory into mckoidb.zip. Returns the completion message. The outer finally
	 * deletes the staging directory whether or not the backup succeeds.
	 */
	private String createDatabaseBackup(String dir) throws Exception
	{
		File dbDir = new File(dir, "mckoidb");
		File backupFile = new File(dir, "mckoidb.zip");
		config.getLogger().log( 133, "Starting database backup to " + backupFile.getAbsolutePath() );

		try {
			// DB Safe dump...
			File out = new File(dbDir, "data");
			out.mkdirs();

			out = new File(dbDir, "log");
			out.mkdirs();

			ConfigProperties props = config.getProperties();

			// database connection settings
			String url = props.getString("DB.Url");
			String username = props.getString("DB.Username");
			String password = props.getString("DB.Password");

			// the database's configuration file, without the URL's parameters (?create_or_boot=true)
			String path = url.substring( jdbcUrlPrefix.length() ).split("\\?")[0];

			File dbdirectory = new File(path);

			// The configuration file keeps its own name inside the staging directory.
			FileUtil.copy(dbdirectory, new File(dbDir, dbdirectory.getName()));
			
			boolean ok = false;
			Connection db = null;
			try {
				db = DriverManager.getConnection(url, username, password);
				// Backslashes become forward slashes so a Windows path can go inside the SQL
				// string literal.
				db.createStatement().execute("CALL SYSTEM_MAKE_BACKUP('" +
						TextUtil.replace(dbDir.getPath() + "/data", "\\", "/") + "')");
				ok = true;
			}
			finally {
				// The connection is closed even if the backup call throws; the exception then
				// propagates and the zip step never runs.
				if( db != null ) db.close();
			}

			FileOutputStream fout = null;
			String value;
			try {
				fout = new FileOutputStream(backupFile);
				ZipOutputStream zout = new ZipOutputStream( new BufferedOutputStream(fout));
				addToZip(dbDir, zout, "", false, null);
				// Closing zout finishes the archive before backupFile.length() is read, so the
				// logged size is the final size.
				zout.close();

				value = "Completed database backup to " + backupFile.getAbsolutePath() + " (" + backupFile.length() + " bytes)";
				config.getLogger().log(133, value);
			}
			finally {
				// Closing fout again after zout.close() is harmless; on an exception this is the
				// only close.
				if( fout != null ) fout.close();
			}
			return value;
		}
		finally {
			try { FileUtil.deleteRecursive(dbDir); }
			catch(Throwable e) { config.getLogger().log(0, e); }
		}
	}

	/**
	 * Recursively adds item under the prefix path, which ends in '/' or is empty. Directories
	 * become empty entries ending in '/', and those whose name equals any entry of excludeDirs are
	 * skipped along with their contents, at any depth. When toTemp is set, each file is first
	 * copied via FileUtil.copy and read from the copy; if the copy fails, the error is logged and
	 * only that file is left out.
	 */
	private void addToZip(File item, ZipOutputStream jar, String path, boolean toTemp, String[] excludeDirs) throws Exception
	{
		// A missing source is skipped silently, so a missing userfolders or mail directory yields
		// an empty zip rather than an error.
		if( !item.exists() )
			return;

		String fullpath = path + item.getName();

		if( item.isDirectory() ) {

			boolean ok = true;
			if( excludeDirs != null ) {
				String name = item.getName();
				for(int i=0; i<excludeDirs.length; i++) {
					if( name.equals(excludeDirs[i]) )
						ok = false;
				}
			}

			if( ok ) {
				fullpath += '/';

				jar.putNextEntry(new ZipEntry(fullpath));
				jar.closeEntry();

				File[] members = item.listFiles();
				for(int i=0; i<members.length; i++)
					addToZip(members[i], jar, fullpath, toTemp, excludeDirs);
			}
		}
		else {
			File srcfile = item;
			File deletable = null;
			if( toTemp ) {
				File tmpdir = config.getDataDirectory();
				try {
					FileUtil.copy(item, tmpdir);
					deletable = srcfile = tmpdir;
				}
				catch(Throwable e) {
					config.getLogger().log(0, "Exception while copying file for backup: " + item.getAbsolutePath(), e);
					return;
				}
			}
			FileInputStream fin = null;
			try {
				jar.putNextEntry(new ZipEntry(fullpath));
				fin = new FileInputStream(srcfile);

				StreamCopier pump = StreamCopier.getInstance();
				pump.copy(fin, jar);


				jar.closeEntry();
			}
			finally {
				if( fin != null )
					try { fin.close(); }
					catch(IOException e) { /* ignored*/ }
				if( toTemp )
					deletable.delete();
			}
		}
	}

	/**
	 * Zips the userfolders directory under the temp directory into userfolders.zip with toTemp
	 * set; fout is closed in finally even if zipping throws.
	 */
	private String backupUserFolders(String dir) throws Exception
	{
		File out = new File(dir, "userfolders.zip");
		config.getLogger().log(133, "Starting userfolders backup to " + out.getAbsolutePath());
		FileOutputStream fout = new FileOutputStream(out);
		try {
			ZipOutputStream zout = new ZipOutputStream( new BufferedOutputStream(fout) );

			File foldersDir = new File(config.getTempDirectory(), "userfolders");
			addToZip(foldersDir, zout, "", true, null);

			zout.close();
		}
		finally {
			fout.close();
		}
		String value = "Completed userfolders backup to " + out.getAbsolutePath() + " (" + out.length() + " bytes)";
		config.getLogger().log(133, value);
		return value;
	}

	/**
	 * Works like backupUserFolders on the mail directory, but passes the listed queue names as
	 * exclusions.
	 */
	private String backupMailQueues(String dir) throws Exception
	{
		File out = new File(dir, "mail.zip");
		config.getLogger().log(133, "Starting mail queues backup to " + out.getAbsolutePath());
		FileOutputStream fout = new FileOutputStream(out);
		try {
			ZipOutputStream zout = new ZipOutputStream( new BufferedOutputStream(fout) );

			// the quarantine, error, temp and work queue directories are skipped
			File foldersDir = new File(config.getTempDirectory(), "mail");
			addToZip(foldersDir, zout, "", true, new String[]{"quarantine", "error", "temp", "delivery_work", "outgoing_work", "smtp_work", "work", "swork"});

			zout.close();
		}
		finally {
			fout.close();
		}
		String value = "Completed mail queues backup to " + out.getAbsolutePath() + " (" + out.length() + " bytes)";
		config.getLogger().log(133, value);
		return value;
	}

	/**
	 * The check and the assignment happen under the lock so the timer and a manual request cannot
	 * both start a thread; start() runs outside the lock. A call made while a backup is running is
	 * ignored, and its options are dropped.
	 */
	private void launchThread(ItemOptions options) throws Exception
	{
		boolean launch = false;
		synchronized( this ) {
			if( backupThread == null ) {
				BackupTask task = new BackupTask(options);
				backupThread = new Thread(task, "BackupThread");
				launch = true;
			}
		}
		if( launch )
			backupThread.start();
	}


	/**
	 * Returns right after launching; the backup itself runs asynchronously, and an exception from
	 * findUserByInfo prevents the launch.
	 */
	public void backup(UserEntry user, ItemOptions options) throws Exception
	{
		config.getSecurityManager().findUserByInfo(user);
		launchThread(options);
	}


	public void destroy()
	{
	}


	/**
	 * config must be set first because refreshScheduleOptions reads it.
	 */
	public void init(ServerContext config) throws Exception
	{
		this.config = config;

		// Schedule backups
		refreshScheduleOptions();

		this.config.setOption("Backup", this);
		
		// refresh timer on config changes
		ConfigurationService.registerPropertiesChangeListener( new BackupOptionsValidator(this) );
		
	}



	class BackupTask implements Runnable
	{
		private ItemOptions opts;


		public BackupTask(ItemOptions opts)
		{
			this.opts = opts;
		}


		public void run()
		{
			try {
				ConfigProperties props = config.getProperties().subset(BACKUP_SECTION);

				// Create directory
				File backupDir = createBackupDirectory( props.getStringDefault("BackupHome", new File(config.getTempDirectory(), "backup").getPath()) );

				// Collects each step's completion message, one per line, in the order mail queues,
				// user folders, database.
				String result = "";
				
				if(this.opts.selected) {
					result += backupMailQueues(backupDir.getAbsolutePath());
					result += '\n';
				}

				if(this.opts.readOnly) {
					result += backupUserFolders(backupDir.getAbsolutePath());
					result += '\n';
				}

				if(this.opts.locked) {
					result += createDatabaseBackup(backupDir.getAbsolutePath());
					result += '\n';
				}

				// Remove old backups
				int nbackups = props.getInt("NumberOfBackups");
				// Clamping to at least 1 makes sure pruning keeps the directory just created.
				if( nbackups<1 ) nbackups = 1;
				// The parent of the new directory is the backup root that pruning scans.
				pruneOldBackups( backupDir.getParent(), nbackups );

				config.getLogger().log(133, result);
			}
			catch(Throwable e) {
				// A failure in any step skips the remaining steps and the pruning; it is only
				// logged.
				config.getLogger().log(0, "Failed to perform backup: ", e);
			}
			finally {
				// Cleared on every exit path, under the outer service's monitor, so launchThread
				// can start the next backup.
				synchronized(BackupService.this) {
					backupThread = null;
				}
			}
		}
	}


	/**
	 * Fires once at the scheduled time, runs the backup if today is selected, then arranges the
	 * next firing.
	 */
	class ScheduledBackupTask extends TimerTask
	{
		public void run()
		{
			Calendar cal = new GregorianCalendar();

			Integer day = new Integer(cal.get(Calendar.DAY_OF_WEEK));
			Object obj = scheduledDays.get(day);
			// Example: on a Tuesday, day is Calendar.TUESDAY (3), which is present only if Day.2
			// was true.
			if( obj != null && obj.equals(day) )
			{
				try {
					// The options stored by refreshScheduleOptions under BackupOptions.
					ItemOptions opts = (ItemOptions)config.getOption("BackupOptions");
					launchThread(opts);
				}
				catch(Throwable e) {
					config.getLogger().log(0, e);
				}
			}

			// Reschedule
			try {
				// Always reschedules, even when today is not selected or the launch failed;
				// because the task fires just after the scheduled time, the next run falls on the
				// following day.
				refreshScheduleOptions();
			}
			catch(Throwable e) {
				config.getLogger().log(0, e);
			}
		}
	}
}
