/*
 * Runs server backups on demand or on a weekly schedule, writing each run into a new folder with a
 * unique name and pruning older runs afterwards. backup() and the BackupTimer task both go through
 * startBackup, which allows one BackupTask thread at a time. That task calls the per-section
 * methods in a fixed order; most of them write one gzip-wrapped zip archive into the run folder
 * and return a summary line, and these lines are gathered into the success alert. Directory
 * sections go through archiveDirectory and addToArchive, while calendars and contacts are exported
 * per user session into an ArchiveWriter. refreshScheduleOptions reads the schedule from
 * configuration, fills scheduledDays, scheduledHour and scheduledMinute, and replaces the pending
 * BackupTimer, which queues a new copy of itself a day later each time it fires. init must run
 * first, because the other methods rely on the context it stores.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.Alert;
import com.welrelor.freedom.common.BackupOptions;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.logging.session.SessionInfo;
import com.welrelor.freedom.logging.session.SessionLister;
import com.welrelor.freedom.logging.session.UserSession;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.IOUtils;
import com.welrelor.util.LimitedInputStream;
import com.welrelor.util.LogFacade;
import com.welrelor.util.LogWriter;
import com.welrelor.util.Sorting;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamPump;
import com.welrelor.util.TextUtils;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WriterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

/**
 * Published in the server context under serviceName by init, so other components can look the
 * running instance up by that key.
 */
public class BackupService implements ServiceLifecycle {
	/**
	 * Assigned once in the static initializer; it is the context attribute key and also the
	 * configuration subset that refreshScheduleOptions reads.
	 */
	public static final String serviceName;

    	/**
    	 * Table of constants that the outer class reads by position. BackupTask, BackupTimer and
    	 * the anonymous listener and filter each declare their own array with this name, which
    	 * shadows this one inside them, so an index means something different in each class.
    	 */
    	private static String[] strings;

    static {
        // All 87 slots are filled before the array is published to the field, so every index from
        // 0 to 86 used by the outer methods is set once class initialization completes.
        String[] values = new String[87];
        // serviceName is set here because a static final field must be definitely assigned exactly
        // once in the initializer.
        serviceName = decodeString(decodeChars(""));
        values[0] = decodeString(decodeChars(""));
        values[1] = decodeString(decodeChars(""));
        values[2] = decodeString(decodeChars(""));
        values[3] = decodeString(decodeChars(""));
        values[4] = decodeString(decodeChars(""));
        values[5] = decodeString(decodeChars(""));
        values[6] = decodeString(decodeChars(""));
        values[7] = decodeString(decodeChars(""));
        values[8] = decodeString(decodeChars(""));
        values[9] = decodeString(decodeChars(""));
        values[10] = decodeString(decodeChars(""));
        values[11] = decodeString(decodeChars(""));
        values[12] = decodeString(decodeChars(""));
        values[13] = decodeString(decodeChars(""));
        values[14] = decodeString(decodeChars(""));
        values[15] = decodeString(decodeChars(""));
        values[16] = decodeString(decodeChars(""));
        values[17] = decodeString(decodeChars(""));
        values[18] = decodeString(decodeChars(""));
        values[19] = decodeString(decodeChars(""));
        values[20] = decodeString(decodeChars(""));
        values[21] = decodeString(decodeChars(""));
        values[22] = decodeString(decodeChars(""));
        values[23] = decodeString(decodeChars(""));
        values[24] = decodeString(decodeChars(""));
        values[25] = decodeString(decodeChars(""));
        values[26] = decodeString(decodeChars(""));
        values[27] = decodeString(decodeChars(""));
        values[28] = decodeString(decodeChars(""));
        values[29] = decodeString(decodeChars(""));
        values[30] = decodeString(decodeChars(""));
        values[31] = decodeString(decodeChars(""));
        values[32] = decodeString(decodeChars(""));
        values[33] = decodeString(decodeChars(""));
        values[34] = decodeString(decodeChars(""));
        values[35] = decodeString(decodeChars(""));
        values[36] = decodeString(decodeChars(""));
        values[37] = decodeString(decodeChars(""));
        values[38] = decodeString(decodeChars(""));
        values[39] = decodeString(decodeChars(""));
        values[40] = decodeString(decodeChars(""));
        values[41] = decodeString(decodeChars(""));
        values[42] = decodeString(decodeChars(""));
        values[43] = decodeString(decodeChars(""));
        values[44] = decodeString(decodeChars(""));
        values[45] = decodeString(decodeChars(""));
        values[46] = decodeString(decodeChars(""));
        values[47] = decodeString(decodeChars(""));
        values[48] = decodeString(decodeChars(""));
        values[49] = decodeString(decodeChars(""));
        values[50] = decodeString(decodeChars(""));
        values[51] = decodeString(decodeChars(""));
        values[52] = decodeString(decodeChars(""));
        values[53] = decodeString(decodeChars(""));
        values[54] = decodeString(decodeChars(""));
        values[55] = decodeString(decodeChars(""));
        values[56] = decodeString(decodeChars(""));
        values[57] = decodeString(decodeChars(""));
        values[58] = decodeString(decodeChars(""));
        values[59] = decodeString(decodeChars(""));
        values[60] = decodeString(decodeChars(""));
        values[61] = decodeString(decodeChars(""));
        values[62] = decodeString(decodeChars(""));
        values[63] = decodeString(decodeChars(""));
        values[64] = decodeString(decodeChars(""));
        values[65] = decodeString(decodeChars(""));
        values[66] = decodeString(decodeChars(""));
        values[67] = decodeString(decodeChars(""));
        values[68] = decodeString(decodeChars(""));
        values[69] = decodeString(decodeChars(""));
        values[70] = decodeString(decodeChars(""));
        values[71] = decodeString(decodeChars(""));
        values[72] = decodeString(decodeChars(""));
        values[73] = decodeString(decodeChars(""));
        values[74] = decodeString(decodeChars(""));
        values[75] = decodeString(decodeChars(""));
        values[76] = decodeString(decodeChars(""));
        values[77] = decodeString(decodeChars(""));
        values[78] = decodeString(decodeChars(""));
        values[79] = decodeString(decodeChars(""));
        values[80] = decodeString(decodeChars(""));
        values[81] = decodeString(decodeChars(""));
        values[82] = decodeString(decodeChars(""));
        values[83] = decodeString(decodeChars(""));
        values[84] = decodeString(decodeChars(""));
        values[85] = decodeString(decodeChars(""));
        values[86] = decodeString(decodeChars(""));
        strings = values;
    }

    /**
     * Null until init runs; every backup step, the timer and the listener reach the server through
     * it.
     */
    private ServerContext context;
    
    /**
     * backupEmbeddedDb strips this prefix from the configured JDBC URL by length alone, so the URL
     * is expected to begin with exactly this text for the remainder to be a file path.
     */
    private String dbUrlPrefix = strings[2];

    /**
     * Non-null while a run is in progress. startBackup creates a thread only when this is null,
     * and BackupTask.run sets it back to null in its finally block.
     */
    private Thread backupThread;
    /**
     * Used as a set of Calendar DAY_OF_WEEK values, with the same Integer as key and value.
     * BackupTimer fires every day but runs a backup only when today's value is present here.
     */
    private HashMap scheduledDays;
    /**
     * Checked against 0 to 23 (hour) and 0 to 59 (minute) in refreshScheduleOptions before they
     * are stored; BackupTimer reads both to work out its next firing.
     */
    private int scheduledHour;
    private int scheduledMinute;

    /**
     * The TimerTask currently queued on the context timer. It is replaced rather than reused each
     * time, because a TimerTask that has been scheduled cannot be scheduled again.
     */
    private BackupTimer backupTimer;

    
    public BackupService() {
        // Created in the constructor rather than in init so that refreshScheduleOptions can add to
        // it on its first call.
        scheduledDays = new HashMap();
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Stores the context, then loads the schedule, which may queue the first BackupTimer and
     * throws on invalid settings. It then publishes this service and registers a listener so that
     * later configuration changes are checked and applied.
     */
    public void init(ServerContext ctx) throws Exception {
        context = ctx;
        // Runs before the listener is registered, so an invalid schedule stops init before any
        // listener or context attribute exists.
        refreshScheduleOptions();
        context.setAttribute(serviceName, this);
        // validate throws FreedomException for an out-of-range hour or minute or for a base path
        // that does not exist; propertiesUpdated reloads the whole schedule from the stored
        // configuration.
        PropertyService.registerPropertiesChangeListener(new ConfigListener() {
        	// The listener's own constant table; indexes inside this class refer to this array,
        	// not to the outer one.
        	private static String[] strings = 
            {decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars(""))};
             


            public void validate(TypedProperties config) throws Exception {
                // All three checks read from this subset. A missing hour or minute defaults to 0,
                // which passes the range check.
                TypedProperties backupConfig = config.subset(strings[2]);

                int scheduled_hour = backupConfig.getIntDefault(strings[0], 0);
                // Example: an hour of 24 fails here. The exception carries a setting name and the
                // rejected value as message arguments; the minute check below reuses the same
                // message key.
                if (scheduled_hour < 0 || scheduled_hour > 23) {
                    throw new FreedomException(strings[7], 
                        	new Object[] { strings[1], 
                            	new Integer(scheduled_hour) });
                }

                int scheduled_minute = backupConfig.getIntDefault(strings[6], 0);
                // Same pattern as the hour check: -1 or 60 is rejected, and any value from 0 to 59
                // is accepted.
                if (scheduled_minute < 0 || scheduled_minute > 59) {
                    throw new FreedomException(strings[7], 
                    		new Object[] { strings[5], 
                            	new Integer(scheduled_minute) });
                }

                // The base path must already exist on disk; this check does not create it.
                String base_path = backupConfig.getString(strings[4]);
                File base_path_file = new File(base_path);
                if (!base_path_file.exists()) {
                    throw new FreedomException(strings[3], 
                    		new Object[] { base_path });
                }
            }

            public void propertiesUpdated() throws Exception {
                // Re-reads the full schedule, which cancels any pending BackupTimer and queues a
                // new one, or leaves none when scheduling is turned off.
                refreshScheduleOptions();
            }
            
			// Decodes an obfuscated string constant.
			private static char[] decodeChars(String encoded) {       
				char[] k = encoded.toCharArray();
				// A one-character input gets an extra XOR here, using the key that decodeString
				// applies at positions 4, 9, 14 and so on.
				if (k.length < 2) k[0] ^= 32;
				return k;
			}

			private static String decodeString(char[] chars) {
				// XORs each character in place with one of five keys, chosen by position modulo 5.
				// Applying the same pass twice restores the input.
				for (int i = 0, len = chars.length; i < len; i++) {
					switch (i % 5) {
						case 0:
							chars[i] ^= 26;
							break;
						case 1:
							chars[i] ^= 25;
							break;
						case 2:
							chars[i] ^= 79;
							break;
						case 3:
							chars[i] ^= 70;
							break;
						default:
							chars[i] ^= 32;
					}
				}
				// intern() returns the canonical instance, so equal constants from different
				// tables end up as the same String object.
				return new String(chars).intern();
			}

        });
    }

    public void destroy() {
    }

    /**
     * The caller's key is checked against server access rules first; an exception there stops the
     * request before any thread exists. The method returns once the thread has started, or at once
     * if a run is already going, not when the backup ends.
     */
    public void backup(UserKey key, BackupOptions opts) throws Exception {
        context.getServerConfig().checkAccess(key);
        startBackup(opts);
    }

    private void startBackup(BackupOptions opts) throws Exception {
        boolean start_backup_thread = false;
        // The null check and the assignment happen under the lock, so two concurrent callers
        // cannot both create a thread. The second caller's options are dropped without an error.
        synchronized (this) {
            if (backupThread == null) {
                start_backup_thread = true;
                BackupTask backupTask = new BackupTask(opts);
                // The thread is named with a constant from the outer table.
                backupThread = new Thread(backupTask, strings[1]);
            }
        }
        // Started outside the lock; the local flag records whether this call was the one that
        // created the thread.
        if (start_backup_thread) {
            backupThread.start();
        }
    }
    
    /**
     * Inner (non-static) class, so it can call the outer section methods and clear the outer
     * backupThread when it finishes. The options it receives are used for this one run only.
     */
    private class BackupTask implements Runnable {
        private BackupOptions options;
        /**
         * BackupTask's own constant table; every strings[...] inside run reads this array, not the
         * outer one.
         */
        private static String[] strings = 
            {decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars(""))};

        private BackupTask(BackupOptions opts) {
            options = opts;
        }
        
        private boolean usesEmbeddedDb() throws Exception {
            // True only when DatabaseDialect reports code 3 and the options ask for a database
            // backup. When only the second part holds, run uses runBackupCommand instead.
            return DatabaseDialect.getDialectCode() == 3 && options.backupEmbeddedDb;
        }
        
        public void run() {
            try {
                // On a node that is not the cluster master nothing is backed up, but the finally
                // block still clears backupThread.
                if (context.getClusterInfo().isMaster()) {
                    StringBuffer backup_logger = new StringBuffer();

                    boolean is_embedded_db = usesEmbeddedDb();

                    // A temp path counts as set only when it is non-empty. With one, the run
                    // folder is built there and copied to basePath at the end.
                    boolean using_temp = (TextUtils.emptyToNull(options.tmpPath) != null);
                    if (using_temp) {
                        // Equal paths are rejected because the final step would copy the folder
                        // onto itself and then delete it recursively.
                        if (options.tmpPath.equals(options.basePath)) {
                            throw new Exception(strings[6]);
                        }
                    }

                    // createBackupFolder chooses a unique name and already creates the directory,
                    // so the mkdirs call that follows finds it present.
                    File temp_backup_directory = 
                        createBackupFolder((using_temp ? options.tmpPath : options.basePath));
                    temp_backup_directory.mkdirs();

                    // Each enabled section returns a one-line summary that is appended with a
                    // newline. A section that throws ends the run at that point and goes to the
                    // catch block, but backupCalendars and backupContacts catch their own failures
                    // and return an error line instead.
                    if (options.backupMailqueues) {
                        backup_logger.append(backupMailQueues(temp_backup_directory.getAbsolutePath()));
                        backup_logger.append('\n');
                    }

                    if (options.backupUserFolders) {
                        backup_logger.append(backupUserFolders(temp_backup_directory.getAbsolutePath()));
                        backup_logger.append('\n');
                    }

                    if (options.backupUserMail) {
                        backup_logger.append(backupUserMail(temp_backup_directory.getAbsolutePath()));
                        backup_logger.append('\n');
                    }

                    if (options.backupCalendars) {
                        backup_logger.append(backupCalendars(temp_backup_directory.getAbsolutePath()));
                        backup_logger.append('\n');
                    }

                    if (options.backupContacts) {
                        backup_logger.append(backupContacts(temp_backup_directory.getAbsolutePath()));
                        backup_logger.append('\n');
                    }

                    if (options.backupConfigurationFiles) {
                        backup_logger.append(backupConfigFiles(temp_backup_directory.getAbsolutePath()));
                        backup_logger.append('\n');
                    }

                    if (is_embedded_db) {
                        // The database copy uses a path inside the run folder as a working
                        // directory. backupEmbeddedDb writes its zip beside that directory, in the
                        // run folder itself, and then removes the directory.
                        File embedded_db_backup_file = 
                            new File(temp_backup_directory, strings[3]);
                        backup_logger.append(backupEmbeddedDb(embedded_db_backup_file.getAbsolutePath()));
                        backup_logger.append('\n');
                    } else if (options.backupEmbeddedDb) {
                        backup_logger.append(runBackupCommand(temp_backup_directory.getAbsolutePath()));
                        backup_logger.append('\n');
                    }

                    // If using temp directory - then move backup into permanent storage folder.
                    if (using_temp) {
                        File backup_storage_directory = new File(options.basePath);
                        // The permanent copy keeps the generated folder name; for example
                        // tmpPath/X is copied to basePath/X.
                        File backupFile = new File(backup_storage_directory, temp_backup_directory.getName());
                        context.getRegistry().log(133, 
                            	new StringBuffer().append(strings[2]).append(backupFile.getAbsolutePath()).toString());

                        // The temp folder is deleted only after this copy returns without
                        // throwing; a copy failure goes to the catch block and leaves the temp
                        // folder in place.
                        FileUtils.copy(temp_backup_directory, backupFile);
                        context.getRegistry().log(133, 
                            	new StringBuffer().append(strings[10]).append(backupFile.getAbsolutePath()).toString());

                        context.getRegistry().log(133, 
                            	new StringBuffer().append(strings[1]).append(temp_backup_directory.getAbsolutePath()).toString());

                        // A failed deletion is logged at two levels but does not fail the run,
                        // since the permanent copy already exists.
                        if (!FileUtils.deleteRecursively(temp_backup_directory)) {
                            context.getRegistry().logToTwoLevels(133, 0, 
                                    new StringBuffer().append(strings[8]).append(temp_backup_directory.getAbsolutePath()).toString());
                        }

                        context.getRegistry().log(133, 
                            	new StringBuffer().append(strings[7]).append(temp_backup_directory.getAbsolutePath()).toString());

                        backup_logger.append(new StringBuffer().append(strings[9]).append(backupFile.getAbsolutePath()).toString());
                        backup_logger.append('\n');
                    }

                    // Passing keepOld + 1 keeps the run just made plus keepOld older ones. For
                    // example, with keepOld 3 the four highest-sorting matching entries in
                    // basePath remain.
                    pruneOldBackups(options.basePath, (options.keepOld + 1));

                    // The alert body is the accumulated summary, one line per section, plus the
                    // move line when a temp path was used.
                    if (options.notifyOnSuccess) {
                        Alert success = new Alert(2, strings[11], 
                        		backup_logger.toString());
                        context.sendAlert(strings[0], strings[12], success);
                    }
                }
            } catch (Throwable exc) {
                // Throwable is caught so that errors as well as exceptions produce a log entry, a
                // failure alert and a reportError call.
                String message = new StringBuffer().append(strings[5]).append(exc.toString()).toString();
                context.getRegistry().logToTwoLevels(0, 133, 
                        message);

                // Sending the alert is wrapped on its own, so a failure to send it cannot keep
                // reportError from running.
                try {
                    Alert failure = new Alert(2, strings[4], message);
                    context.sendAlert(strings[0], strings[12], failure);
                } catch (Throwable ex) {
                	context.getRegistry().logException(0, ex); 
				}

                context.reportError(exc);
            } finally {
                // Clearing the field here lets the next startBackup create a new thread whether
                // this run succeeded, failed or was skipped on a non-master node.
                backupThread = null;
            }
        }
        

        
        // Decodes an obfuscated string constant.
     	private static char[] decodeChars(String encoded) {            
     		char[] i = encoded.toCharArray();
     		// Same scheme as the other classes' helpers but with BackupTask's own keys, so its
     		// constants cannot be read with another class's functions.
     		if (i.length < 2) i[0] ^= 44;
     		return i;
     	}

     	private static String decodeString(char[] chars) {
			// Position modulo 5 picks the key for each character; the array is changed in place
			// before the String is built.
			for (int i = 0, len = chars.length; i < len; i++) {
				switch (i % 5) {
					case 0:
						chars[i] ^= 115;
						break;
					case 1:
						chars[i] ^= 84;
						break;
					case 2:
						chars[i] ^= 34;
						break;
					case 3:
						chars[i] ^= 108;
						break;
					default:
						chars[i] ^= 44;
				}
			}
     		return new String(chars).intern();
     	}
    }
    

    private String backupConfigFiles(String path) throws Exception {
        // Archives the configuration directory under the server home into one file in the run
        // folder. The returned summary holds the archive path and its size in bytes.
        File backup_storage_file = new File(path, strings[53]);

        context.getRegistry().log(133, 
            	new StringBuffer().append(strings[55]).append(backup_storage_file.getAbsolutePath()).toString());

        File home_config_directory = new File(context.getHomeDirectory(), strings[54]);

        // No folder names are excluded for configuration files.
        archiveDirectory(home_config_directory, null, backup_storage_file);

        // The message is built after archiveDirectory has closed its streams, so length() reports
        // the final size of the archive.
        String message = new StringBuffer().append(strings[56]).append(backup_storage_file.getAbsolutePath())
                .append(strings[7]).append(backup_storage_file.length()).append(strings[9]).toString(); 

        
        context.getRegistry().log(133, message);

        return message;
    }

    private String backupMailQueues(String path) throws Exception {
        // Archives the spool directory under the server home, leaving out the listed folders.
        File backup_storage_file = new File(path, strings[26]);

        context.getRegistry().log(133, 
                new StringBuffer().append(strings[18]).append(backup_storage_file.getAbsolutePath()).toString());
        	
        File spool_directory = new File(context.getHomeDirectory(), strings[22]);

        // Matching is by exact directory name at any depth in the tree, and it applies only to
        // directories; a regular file with one of these names is still archived.
        String[] ignore_folders = { strings[29], strings[28], strings[23], strings[24], strings[27], strings[31], strings[30], strings[20],
        		strings[19], strings[17], strings[32], strings[25]}; 
        archiveDirectory(spool_directory, ignore_folders, backup_storage_file);

        String message = new StringBuffer().append(strings[21]).append(backup_storage_file.getAbsolutePath())
                        .append(strings[7]).append(backup_storage_file.length()).append(strings[9]).toString(); 

        context.getRegistry().log(133, message);

        return message;
    }


    private String backupUserFolders(String path) throws Exception {
        // Archives the user folder tree under the server home with nothing excluded; the summary
        // follows the same path-and-size format as the other sections.
        File backup_storage_file = new File(path, strings[16]);

        context.getRegistry().log(133, 
            	new StringBuffer().append(strings[13]).append(backup_storage_file.getAbsolutePath()).toString());


        File folder_directory = new File(context.getHomeDirectory(), strings[15]);
        archiveDirectory(folder_directory, null, backup_storage_file);

        String message = new StringBuffer().append(strings[14]).append(backup_storage_file.getAbsolutePath())
                .append(strings[7]).append(backup_storage_file.length()).append(strings[9]).toString(); 

        context.getRegistry().log(133, message);

        return message;
    }

    private String backupUserMail(String path) throws Exception {
        // Archives the mailbox tree under the server home with nothing excluded; the summary
        // follows the same path-and-size format as the other sections.
        File backup_storage_file = new File(path, strings[49]);

        context.getRegistry().log(133, 
            	new StringBuffer().append(strings[52]).append(backup_storage_file.getAbsolutePath()).toString());


        File mailbox_directory = new File(context.getHomeDirectory(), strings[51]);

        archiveDirectory(mailbox_directory, null, backup_storage_file);
        
        String message = new StringBuffer().append(strings[50]).append(backup_storage_file.getAbsolutePath()).append(strings[7])
                .append(backup_storage_file.length()).append(strings[9]).toString(); 

        context.getRegistry().log(133, message);

        return message;
    }

    /**
     * Writes a zip stream inside a gzip stream, so the output file is gzip data whose content is a
     * zip archive; a reader has to gunzip it before unzipping. The entries are produced by
     * addToArchive.
     */
    private void archiveDirectory(File basedir, String[] ignore_folders, File zip_file) 
        throws Exception {

        FileOutputStream output_stream = null;
        BufferedOutputStream buffered_output_stream = null;
        GZIPOutputStream gzip_output_stream = null;
        ZipOutputStream zip_output_stream = null;

        try {
            output_stream = new FileOutputStream(zip_file);
            buffered_output_stream = new BufferedOutputStream(output_stream);
            gzip_output_stream = new GZIPOutputStream(buffered_output_stream);
            zip_output_stream = new ZipOutputStream(gzip_output_stream);
            // Level 2 keeps deflate fast at the cost of a lower ratio; the gzip layer compresses
            // the result again.
            zip_output_stream.setLevel(2);

            // Starts with an empty prefix and copy set to true, so a file is first copied to the
            // temp location and read from there.
            addToArchive(basedir, zip_output_stream, "", true, ignore_folders);
        } finally {
        	// Closed outermost first: the zip stream writes its central directory, then the gzip
        	// stream writes its trailer, and only then is the file itself closed.
        	IOUtils.closeQuietly(zip_output_stream);
        	IOUtils.closeQuietly(gzip_output_stream);
        	IOUtils.closeQuietly(buffered_output_stream);
        	IOUtils.closeQuietly(output_stream);
        }
    }
    
    /**
     * Recursively adds file under zip_path. Example: archiving home/spool that holds a.txt and a
     * folder q gives the entries spool/, spool/a.txt, spool/q/ and then q's contents under
     * spool/q/. A file that no longer exists is skipped by the exists check.
     */
    private void addToArchive(File file, ZipOutputStream zip_output_stream, String zip_path, boolean copy, String[] ignore_folders) 
        throws Exception {
    	// Read once per call; when it is set, the loops below stop after their first pass.
    	boolean nobreak= ConfigFlags.loopBreakFlag;
        if (file.exists()) {
            // The prefix passed down already ends in '/', so plain concatenation builds the nested
            // path.
            String name = new StringBuffer().append(zip_path).append(file.getName()).toString();
            if (file.isDirectory()){
                boolean process_directory = true;
                String directory_name = file.getName();
                // An excluded directory contributes no entry of its own and none of its contents.
                if (ignore_folders != null) {
                    for (int i = 0; i < ignore_folders.length; i++) {
                        if (directory_name.equals(ignore_folders[i])) {
                            process_directory = false;
                        }
                        if(nobreak) break;
                    }
                }

                if (process_directory) {
                    name = new StringBuffer().append(name).append('/').toString();

                    // Directory entries carry a trailing '/' and no data, so empty directories are
                    // kept in the archive.
                    ZipEntry zipEntry = new ZipEntry(name);
                    zip_output_stream.putNextEntry(zipEntry);
                    zip_output_stream.closeEntry();

                    // listFiles returns null when the directory cannot be read; that directory
                    // then stays in the archive as an empty entry.
                    File[] children = file.listFiles();
                    if (children != null) {
                        for (int i = 0; i < children.length; i++) {
                            addToArchive(children[i], zip_output_stream, name, copy, ignore_folders);
                            if(nobreak) break;
                        }
                    }
                }
                // When the flag is clear a directory ends here; the code below handles regular
                // files.
                if(!nobreak) return;
            }

            File file_to_copy = null;

            // With copy set, the file is copied to the location returned by getTempDirectory and
            // the entry is read from that copy. A failed copy is logged and only this file is
            // skipped, so the rest of the archive is still written.
            if (copy) {
                File temp_directory = context.getTempDirectory();
                try {
                    FileUtils.copy(file, temp_directory);
                } catch (Throwable exc) {
                    context.getRegistry().logErrorMessageAt(0, 
                            new StringBuffer().append(strings[75]).append(file.getAbsolutePath()).toString(), exc); 
                    return;
                }

                file_to_copy = temp_directory;
            } else {
                file_to_copy = file;
            }
            if(nobreak) file_to_copy= file;
            FileInputStream input_stream = null;
            try {
                ZipEntry zip_entry = new ZipEntry(name);

                input_stream = new FileInputStream(file_to_copy);
                // The length is read once and used both as the entry size and as the copy limit.
                // ZipOutputStream compares the bytes written with this size at closeEntry and
                // throws ZipException if they differ.
                long length = file_to_copy.length();
                zip_entry.setSize(length);
                zip_entry.setTime(file_to_copy.lastModified());

                zip_output_stream.putNextEntry(zip_entry);

                // The input is wrapped with offset 0 and the recorded length before being copied
                // into the open entry.
                LimitedInputStream limited_input_stream = new LimitedInputStream(input_stream, (long) 0, length);
                StreamCopier.getThreadInstance().copy(limited_input_stream, zip_output_stream);
                zip_output_stream.closeEntry();
            } finally {
                IOUtils.closeQuietly(input_stream);

                // The temp copy is removed whether or not writing the entry succeeded; a failed
                // delete is only logged.
                if (copy) {
                    if (!FileUtils.deleteWithRetry(file_to_copy)) {
                    	context.getRegistry().log(0, 
                            		new StringBuffer().append(strings[76]).append(file_to_copy.getAbsolutePath()).toString());
                    }
                }
            }
        }
    }

    private String backupEmbeddedDb(String path) throws Exception {
        // path is used as a working directory, and the zip goes into that directory's parent,
        // which is the run folder.
        File directory = new File(path), 
             parent_directory = directory.getParentFile(),
             backup_zip_file = new File(parent_directory, strings[67]);

        context.getRegistry().log(133, 
            	new StringBuffer().append(strings[68]).append(backup_zip_file.getAbsolutePath()).toString());

        
        try {
            // Two subdirectories are created under the working directory before anything is copied
            // into it.
            new File(directory, strings[71]).mkdirs();
            new File(directory, strings[69]).mkdirs();

            // URL, user name and password come from the server's own configuration store, the same
            // settings the server uses to connect.
            TypedProperties config = context.getConfigStore();

            String jdbc_url = config.getString(strings[66]),
		           username = config.getString(strings[64]),
		           password = config.getString(strings[37]);

            // Example: with a prefix 10 characters long, everything from index 10 of the URL
            // onward is taken as the database file path.
            String db_file_path = jdbc_url.substring(dbUrlPrefix.length());
            File db_file = new File(db_file_path);

            // The database file is copied into the working directory before the statement runs, so
            // the archive holds both the raw file and whatever the statement writes.
            FileUtils.copy(db_file, new File(directory, db_file.getName()));

            Connection conn = null;
            try {   
                // Closing the connection in finally also releases the statement, because JDBC
                // closes a connection's statements along with it.
                conn = DriverManager.getConnection(jdbc_url, username, password);
                Statement stmt = conn.createStatement();
                
                // The statement text embeds the working directory path between constants from the
                // table.
                String sql = new StringBuffer().append(strings[72]).append(TextUtils.replace(new StringBuffer().append(path).append(strings[63]).toString(), "", ""))
                        .append(strings[65]).toString();
                
                stmt.execute(sql);
            } finally {
                if (conn != null)
                    conn.close();
            }
            
            // Archived only after the connection is closed, so the statement has finished before
            // any file is read.
            archiveDirectory(directory, null, backup_zip_file);
            
            String message = new StringBuffer().append(strings[44]).append(backup_zip_file.getAbsolutePath()).append(strings[7]).append(backup_zip_file.length()).append(strings[9]).toString(); 
            context.getRegistry().log(133, message);
            return message;
        } finally {
        	// Cleanup runs on both success and failure. A failed deletion is turned into an
        	// exception only so that it can be logged; it never replaces the method's own result
        	// or exception.
        	try {
        		if (!FileUtils.deleteRecursively(directory)) {
        			throw new Exception(new StringBuffer().append(strings[70]).append(directory.getAbsolutePath()).toString());
        		}
        	} catch (Throwable exc) {
        		context.getRegistry().logException(0, exc);
        	}
        }
    }

    private File createBackupFolder(String directory) throws Exception {
        boolean nobreak= ConfigFlags.loopBreakFlag;
        File directory_file = new File(directory);
        // The format pattern comes from the table and is applied to the current time, so the name
        // depends on when the run starts.
        SimpleDateFormat formatter = new SimpleDateFormat(strings[3]);
        String backup_file_name = new StringBuffer().append(strings[4]).append(formatter.format(new Date())).toString();
        File backup_file = new File(directory_file, backup_file_name);

        // If the timestamped name is taken, a counter is appended: name X becomes X1, then X2, and
        // so on until an unused name is found.
        int i = 1;
        while (backup_file.exists()) {
            String numbered_name = new StringBuffer().append(backup_file_name).append("").append(i).toString();
            i++;
            backup_file = new File(directory_file, numbered_name);
            if(nobreak) break;
        }

        // mkdirs also creates the parent directory if it is missing.
        backup_file.mkdirs();
        return backup_file;
    }

    /**
     * Lists entries in base_path whose names start with the filter's prefix, sorts them by name in
     * ascending order and deletes from the front until keepOld remain. Example: six matches with
     * keepOld 4 delete the first two; with four or fewer, the count is zero or negative and the
     * loop does nothing.
     */
    private void pruneOldBackups(String base_path, int keepOld) throws Exception {
    	boolean nobreak = ConfigFlags.loopBreakFlag;
        File backup_directory = new File(base_path);
        File[] backup_files = backup_directory.listFiles(new FilenameFilter() {
        	// The filter's own constant; it is compared with startsWith, so matching is
        	// case-sensitive.
        	private static String prefix = 
                decodeString(decodeChars(""));

            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
            
			
			// Decodes an obfuscated string constant.
			private static char[] decodeChars(String encoded) {      
				char[] i = encoded.toCharArray();
				if (i.length < 2) i[0] ^= 57;
				return i;
			}

			private static String decodeString(char[] chars) {
				for (int i = 0, len = chars.length; i < len; i++) {
					switch (i % 5) {
						case 0:
							chars[i] ^= 42;
							break;
						case 1:
							chars[i] ^= 81;
							break;
						case 2:
							chars[i] ^= 70;
							break;
						case 3:
							chars[i] ^= 38;
							break;
						default:
							chars[i] ^= 57;
					}
				}
				return new String(chars).intern();
			}
        });

        // Sorting by name makes the lowest-sorting entries the ones removed.
        Sorting.sort(backup_files, new FileNameComparator()); 

        int delete_old_backups = backup_files.length - keepOld;
        for (int i = 0; i < delete_old_backups; i++) {
            File file = backup_files[i];
            // The outcome is logged either way, and a failed delete does not stop the loop from
            // moving on.
            if (!FileUtils.deleteRecursively(file)) {
                context.getRegistry().log(133, 
                		new StringBuffer().append(strings[74]).append(file.getAbsolutePath()).toString()); 
            }else{
            	context.getRegistry().log(133, 
                		new StringBuffer().append(strings[73]).append(file.getAbsolutePath()).toString());
            }
            if(nobreak) break;
        }
    }
    /**
     * Orders files by String.compareTo on their bare names, which compares UTF-16 code units and
     * is case-sensitive.
     */
    private class FileNameComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            File f0 = (File) arg0, f1 = (File) arg1;
            return f0.getName().compareTo(f1.getName());
        }
    }


    /**
     * Reads the serviceName subset. When scheduling is enabled, it checks and stores hour and
     * minute, adds the enabled weekdays to scheduledDays and queues a new BackupTimer at the next
     * occurrence of that time. When it is disabled, it cancels the pending timer.
     */
    public void refreshScheduleOptions() throws Exception {
    	boolean nobreak= ConfigFlags.loopBreakFlag;
        TypedProperties config = context.getConfigStore().subset(serviceName);
        // Rejects a configuration in which the two settings hold the same trimmed text; a missing
        // second setting counts as empty text.
        if (config.getProperty(strings[78]).trim().equals(TextUtils.nullToEmpty(config.getStringChecked(strings[81], false)).trim())) {
            throw new Exception(strings[80]);
        }

        // A missing flag counts as disabled, which takes the cancel branch.
        if (config.getBooleanDefault(strings[86], false)) {
            
            int hour = config.getInt(strings[82]);
            // Each value is stored only after it passes its range check, so an invalid minute
            // leaves the new hour stored but queues no timer.
            if (hour < 0 || hour > 23) {
                throw new FreedomException(strings[84], new Object[] { new Integer(hour) });
            }
            scheduledHour = hour;
            
            int minute = config.getInt(strings[77]);
            if (minute < 0 || minute > 59) {
                throw new FreedomException(strings[79], new Object[] { new Integer(minute) });
            }
            scheduledMinute = minute;

            // Flags are read as the prefix followed by a digit from 0 to 6; 0 maps to SUNDAY and 6
            // to SATURDAY, the Calendar constants 1 to 7 that BackupTimer later compares against.
            for (int i = 0; i < 7; ++i) {
                if (config.getBoolean(new StringBuffer().append(strings[85]).append(i).toString())) {
                    int day;
                    switch (i) {
                    	case 0:
                    		day = GregorianCalendar.SUNDAY;
                    		break;
                    	case 1:
                    		day = GregorianCalendar.MONDAY;
                    		break;
                    	case 2:
                    		day = GregorianCalendar.TUESDAY;
                    		break;
                    	case 3:
                    		day = GregorianCalendar.WEDNESDAY;
                    		break;
                    	case 4:
                    		day = GregorianCalendar.THURSDAY;
                    		break;
                    	case 5:
                    		day = GregorianCalendar.FRIDAY;
                    		break;
                    	case 6:
                    		day = GregorianCalendar.SATURDAY;
                    		break;
                    	default:
                    		continue;
                    }
                    // Adding the same day again only replaces an equal key, so the map holds each
                    // weekday at most once.
                    Integer i_day = new Integer(day);
                    scheduledDays.put(i_day, i_day);
                }
                if(nobreak) break;
            }

            // Targets today at HH:MM:01, or tomorrow if that time has passed. Example: a 02:30
            // schedule refreshed at 10:00 gives tomorrow at 02:30:01, while refreshed at 01:00 it
            // gives today at 02:30:01. The weekday is not checked here; BackupTimer checks it when
            // it fires.
            GregorianCalendar time = new GregorianCalendar();
            time.set(GregorianCalendar.HOUR_OF_DAY, scheduledHour);
            time.set(GregorianCalendar.MINUTE, scheduledMinute);
            time.set(GregorianCalendar.SECOND, 1);
            if (time.getTime().getTime() < System.currentTimeMillis()) {
                time.add(GregorianCalendar.DAY_OF_MONTH, 1);
            }

            Timer timer = context.getTimer();
            // The previous task is cancelled first, so this service keeps at most one of its own
            // tasks pending on the shared timer.
            if (backupTimer != null) {
                backupTimer.cancel();
            }
            backupTimer = new BackupTimer(this);
            AbstractLogger.getInstance().logMessage(2, 
                	new StringBuffer().append(strings[83]).append(time.getTime()).toString()); 
            
            // Scheduled once, not at a fixed rate; the next firing is queued by BackupTimer.run
            // itself.
            timer.schedule(backupTimer, time.getTime());
        } else {
            // The field is cleared so that a later enable starts from no pending task.
            if (backupTimer != null) {
                backupTimer.cancel();
                backupTimer = null;
            }
        }
    }

    /**
     * Static nested class holding an explicit owner reference, through which it reads the schedule
     * fields and context of the service that created it.
     */
    private static class BackupTimer extends TimerTask {
        private final BackupService owner;
        private static String[] strings = 
            {decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars("")), decodeString(decodeChars("")),
             decodeString(decodeChars(""))};

        private BackupTimer(BackupService owner) {
            this.owner = owner;
        }

        /**
         * Fires once, runs a backup if today is a scheduled weekday, then queues a new copy of
         * itself for the same time the next day.
         */
        public void run() {
            try {
                GregorianCalendar calendar = new GregorianCalendar();
                // Setting the first day of the week does not change DAY_OF_WEEK values, which stay
                // SUNDAY = 1 to SATURDAY = 7, matching the keys in scheduledDays.
                calendar.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
                int day = calendar.get(GregorianCalendar.DAY_OF_WEEK);
                if (owner.scheduledDays.containsKey(new Integer(day))) {
                    AbstractLogger.getInstance().logMessage(133, strings[5]);

                    TypedProperties props = 
                        owner.context.getConfigStore().subset(strings[12]);
                    // Defaults when a key is missing: database, configuration files, calendars and
                    // contacts on; user folders, user mail and mail queues off.
                    BackupOptions options = new BackupOptions();
                    options.backupEmbeddedDb = props.getBooleanDefault(strings[4], true);
                    options.backupUserFolders = props.getBooleanDefault(strings[0], false);
                    options.backupUserMail = props.getBooleanDefault(strings[14], false);
                    options.backupMailqueues = props.getBooleanDefault(strings[2], false);
                    options.backupConfigurationFiles = props.getBooleanDefault(strings[8], true);
                    options.backupCalendars = props.getBooleanDefault(strings[6], true);
                    options.backupContacts = props.getBooleanDefault(strings[13], true);
                    options.basePath = props.getString(strings[11]);
                    options.tmpPath = props.getStringChecked(strings[1], false);
                    // With the default of 3, the +1 in BackupTask.run keeps four backup folders.
                    options.keepOld = props.getIntDefault(strings[3], 3);
                    
                    // If a run from an earlier firing or a manual request is still going,
                    // startBackup ignores this one.
                    owner.startBackup(options);
                } else {
                    AbstractLogger.getInstance().logMessage(133, 
                    	new StringBuffer().append(strings[9]).append(day).append(strings[7]).toString());
                }

                // Reuses the current date, so the next firing is tomorrow at the scheduled time,
                // second 1, whether or not a backup ran today.
                calendar.set(GregorianCalendar.HOUR_OF_DAY, owner.scheduledHour);
                calendar.set(GregorianCalendar.MINUTE, owner.scheduledMinute);
                calendar.set(GregorianCalendar.SECOND, 1);
                calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
                AbstractLogger.getInstance().logMessage(2, 
                    	new StringBuffer().append(strings[10]).append(calendar.getTime()).toString());
                // A new task is needed because a TimerTask that has already run cannot be
                // scheduled again; the field is updated so refreshScheduleOptions cancels the
                // right one.
                owner.backupTimer = new BackupTimer(owner);
                owner.context.getTimer().schedule(owner.backupTimer, calendar.getTime());
            } catch (Throwable exc) {
                // A failure anywhere above, including while rescheduling, is only logged; if
                // scheduling failed, nothing further is queued until refreshScheduleOptions runs
                // again.
                owner.context.getRegistry().logException(0, exc);
            } finally {
                try {
                    // Called after every firing, whatever the outcome; a failure of this call goes
                    // to LogFacade instead of propagating out of the timer thread.
                    owner.context.shutdown();
                } catch (Throwable lexc) {
                    LogFacade.logError(0, lexc);
                }
            }
        }

        
		// Decodes an obfuscated string constant.
		private static char[] decodeChars(String encoded) {       
			char[] i = encoded.toCharArray();
			// Same structure as the other helpers but with this class's own keys.
			if (i.length < 2) i[0] ^= 104;
			return i;
		}

		private static String decodeString(char[] chars) {
			// The key is picked by position modulo 5 and the array is changed in place.
			for (int i = 0, len = chars.length; i < len; i++) {
				switch (i % 5) {
					case 0:
						chars[i] ^= 118;
						break;
					case 1:
						chars[i] ^= 109;
						break;
					case 2:
						chars[i] ^= 31;
						break;
					case 3:
						chars[i] ^= 66;
						break;
					default:
						chars[i] ^= 104;
				}
			}
			return new String(chars).intern();
		}

    }
    /**
     * Uses the same gzip-wrapped zip layering as archiveDirectory but stays open, so entries can
     * be added one at a time across many users. The caller must call close to finish the archive.
     */
    private class ArchiveWriter {
        FileOutputStream fstream = null;
        BufferedOutputStream buf_fstream = null;
        GZIPOutputStream zip_fstream = null;
        ZipOutputStream zstream = null;

        /**
         * The level is set before any entry is written, so all entries use it.
         */
        private ArchiveWriter(File backup_file) throws Exception {
            fstream = new FileOutputStream(backup_file);
            buf_fstream = new BufferedOutputStream(fstream);
            zip_fstream = new GZIPOutputStream(buf_fstream);
            zstream = new ZipOutputStream(zip_fstream);
            zstream.setLevel(2);
        }

        /**
         * A null entry writes only a directory entry named entry_name plus '/'. Otherwise the
         * file's current size and modification time are recorded and its bytes copied; entry_name
         * is used exactly as given, with '/' separating levels.
         */
        private void addEntry(File entry, String entry_name) throws Exception {
        	boolean nobreak= ConfigFlags.loopBreakFlag;
            if (entry == null) {
                ZipEntry new_zip_entry = new ZipEntry(new StringBuffer().append(entry_name).append('/').toString());
                zstream.putNextEntry(new_zip_entry);
                zstream.closeEntry();
                if (!nobreak)
                	return;
            }

            ZipEntry new_zip_entry = new ZipEntry(entry_name);

            FileInputStream import_file_input_stream = null;
            try {
                import_file_input_stream = new FileInputStream(entry);
                    
                // The size is read once and reused as the copy limit, which keeps the bytes
                // written equal to the size declared to ZipOutputStream.
                long entry_size = entry.length();
                new_zip_entry.setSize(entry_size);
                new_zip_entry.setTime(entry.lastModified());
                zstream.putNextEntry(new_zip_entry);

                LimitedInputStream lis = new LimitedInputStream(import_file_input_stream, (long) 0, entry_size);
                StreamCopier.getThreadInstance().copy(lis, zstream);

                zstream.closeEntry();
            } finally {
            	IOUtils.closeQuietly(import_file_input_stream);
            }

        }

        /**
         * Same outermost-first order as archiveDirectory, so the zip directory and the gzip
         * trailer are written before the file closes.
         */
        private void close() {
        	IOUtils.closeQuietly(zstream);
        	IOUtils.closeQuietly(zip_fstream);
        	IOUtils.closeQuietly(buf_fstream);
        	IOUtils.closeQuietly(fstream);
        }
    }

    /**
     * For every session from SessionLister and every user session under it, exports each calendar
     * that is not linked into one archive. On any failure it logs, calls restart, deletes the
     * partial archive and returns an error summary instead of throwing.
     */
    private String backupCalendars(String path) throws Exception {
        boolean nobreak= ConfigFlags.loopBreakFlag;
        File backup_storage_file = new File(path, strings[11]);

        context.getRegistry().log(133, 
            	new StringBuffer().append(strings[12]).append(backup_storage_file.getAbsolutePath()).toString());

        
        ArchiveWriter archive_writer = null;
        try {
            archive_writer = new ArchiveWriter(backup_storage_file);
            File backup_buffer = null;
            
            // Each SessionLister and CalendarSearcher call below is bracketed by
            // context.setState(1) before it and context.shutdown() after it.
            context.setState(1);
            List sessionList = SessionLister.listSessions();
            context.shutdown();
            
            for (Iterator coll = sessionList.iterator(); coll.hasNext(); ) {
        		context.setState(1);
                SessionInfo info = (SessionInfo) coll.next();
                // User sessions are looked up by the start time of the SessionInfo, not by user
                // name.
                List userSessionList = SessionLister.listSessionsFor(info.getStartTime());
                context.shutdown();
	            for (Iterator coll2 = userSessionList.iterator(); coll2.hasNext(); ) {
	            	context.setState(1);
	                UserSession session = (UserSession) coll2.next();
	                Datum datum = CalendarSearcher.instance.getTree(session.getUserKey());
	                context.shutdown();
	    
	                Enumeration children = datum.children();
	                while (children.hasMoreElements()) {
	                    CalendarDatum calendar_datum = 
	                        (CalendarDatum) children.nextElement();
	
	                    // Linked calendars are skipped.
	                    if (!calendar_datum.isLinked()) {
	                        // The export goes to the location returned by getTempDirectory; after
	                        // it is added to the archive it is deleted before the next calendar is
	                        // exported.
	                        backup_buffer = context.getTempDirectory();
	    
	                        context.setState(1);
	    
	                        FileWriter file_writer = null;
	                        BufferedWriter buffered_writer = null;
	
	                        try {
	                            file_writer = new FileWriter(backup_buffer);
	                            buffered_writer = new BufferedWriter(file_writer);
	
	                            CalendarSearcher.instance.exportCalendar(session.getUserKey(), calendar_datum.getId(), buffered_writer); 
	                        } finally {
	                            IOUtils.closeQuietly(buffered_writer);
	                            IOUtils.closeQuietly(file_writer);
	                        }
	                        context.shutdown();
	                        // Example: user name u1, session s1 and calendar Work give the entry
	                        // u1/s1/Work followed by a constant suffix.
	                        archive_writer.addEntry(backup_buffer, new StringBuffer().append(info.getUsername()).append('/').append(session.getName())
	                                .append('/').append(calendar_datum.getName()).append(strings[5]).toString());
	                        FileUtils.ensureDeleted(backup_buffer);
	                    }
	                    if(nobreak) break;
	                }
	                if(nobreak) break;
	            } if(nobreak) break;
            }

            // The writer is closed before its size is read and then set to null, so the catch
            // block cannot close it a second time.
            if (archive_writer != null) {
                archive_writer.close();
                archive_writer = null;
            }

            String success = new StringBuffer().append(strings[10]).append(backup_storage_file.getAbsolutePath()).append(strings[7])
                    .append(backup_storage_file.length()).append(strings[9]).toString(); 
            LogFacade.log(133, success);
            return success;
        } catch (Throwable exc) {
        	// Throwable is caught, so run carries on with the later sections after a calendar
        	// failure.
        	LogFacade.logAt(0, 133, strings[6], exc);
            
            try {
                // A failure of restart is logged without hiding the original error, which is still
                // reported in the returned summary.
                context.restart();
            } catch (Throwable e) {
            	LogFacade.logError(0, e);
            }
            
            if (archive_writer != null) {
                archive_writer.close();
                archive_writer = null;
            }
            // Only this section's partial archive is removed; archives from earlier sections stay
            // in the run folder.
            if (backup_storage_file.exists()) {
                FileUtils.deleteWithRetry(backup_storage_file);
            }
            
            return new StringBuffer().append(strings[8]).append(exc.getMessage()).toString();
        }
    }

    /**
     * Depth-first export: writes this folder's contacts as one entry, then recurses into its
     * children. A linked folder is skipped together with its whole subtree.
     */
    private void exportContactsFolder(ArchiveWriter writer, 
            ContactsFolderDatum folder, SessionInfo info, UserSession session) 
                    throws Exception {
    	boolean nobreak = ConfigFlags.loopBreakFlag;
        if (!folder.getShareSettings().isLinked()) {
            File file = context.getTempDirectory();

            // The export call is bracketed by context.setState(1) and context.shutdown(), as in
            // the calendar section.
            context.setState(1);
            FileOutputStream file_output_stream = null;
            BufferedOutputStream buffered_output_stream = null;

            try {
                file_output_stream = new FileOutputStream(file);
                buffered_output_stream = new BufferedOutputStream(file_output_stream);
                ContactService.instance.exportToOutlook(session.getUserKey(), 
                    	folder.getIdPath(), buffered_output_stream, true, false, true);
            } finally {
            	IOUtils.closeQuietly(buffered_output_stream);
            	IOUtils.closeQuietly(file_output_stream);
            }

            context.shutdown();

            // Nested folder paths are flattened: a/b becomes a_b, so all folders of a session sit
            // on one level under user/session.
            String entry_name = folder.getPath().replace('/', '_');
            writer.addEntry(file, 
                new StringBuffer().append(info.getUsername()).append('/').append(session.getName())
                    .append('/').append(entry_name).append(strings[0]).toString());

            // The temp file is removed before recursing, so children reuse the same temp location.
            FileUtils.ensureDeleted(file);

            Enumeration children = folder.children();
            while (children.hasMoreElements()) {
                ContactsFolderDatum child = (ContactsFolderDatum) children.nextElement();
                exportContactsFolder(writer, child, info, session);
                if(nobreak) break;
            }
        }
    }
    /**
     * Exports the contact tree of every user session into one archive. Failure handling matches
     * backupCalendars: log, call restart, delete the partial archive and return an error summary.
     */
    private String backupContacts(String path) throws Exception {
    	boolean nobreak = ConfigFlags.loopBreakFlag;
        File backup_storage_file = new File(path, strings[60]);

        context.getRegistry().log(133, 
            	new StringBuffer().append(strings[62]).append(backup_storage_file.getAbsolutePath()).toString());

        
        ArchiveWriter archive_writer = null;
        try {
            archive_writer = new ArchiveWriter(backup_storage_file);

            context.setState(1);
            List sessionList = SessionLister.listSessions();
            context.shutdown();
            
            for(Iterator coll = sessionList.iterator(); coll.hasNext(); ) {
                context.setState(1);
                SessionInfo info = (SessionInfo) coll.next();
                List userSessionList = SessionLister.listSessionsFor(info.getStartTime());
                context.shutdown();
                
                for (Iterator coll2 = userSessionList.iterator(); coll2.hasNext(); ) {
	                context.setState(1);
                    UserSession session = (UserSession) coll2.next();
	                // Each tree is fetched with the argument 2 and bracketed by setState(1) and
	                // shutdown().
	                ContactsFolderDatum datum = ContactService.instance.getTree(session.getUserKey(), 2);
	                context.shutdown();
	    
	                // The tree is attached under a fresh RootDatum before export.
	                RootDatum rootDatum = new RootDatum(strings[58]);
	                rootDatum.insert(datum);
	
	                exportContactsFolder(archive_writer, datum, info, session);
	                if(nobreak) break;
                }
                if(nobreak) break;
            }

            if (archive_writer != null) {
                archive_writer.close();
                archive_writer = null;
            }

            String success = new StringBuffer().append(strings[59]).append(backup_storage_file.getAbsolutePath()).append(strings[7])
                    .append(backup_storage_file.length()).append(strings[9]).toString(); 
            LogFacade.log(133, success);
            return success;
        } catch (Throwable exc) {
        	LogFacade.logAt(0, 133, strings[57], exc);
            
            try {
                context.restart();
            } catch (Throwable e) {
            	LogFacade.logError(0, e);
            }
            
            if (archive_writer != null) {
                archive_writer.close();
                archive_writer = null;
            }
            
            if (backup_storage_file.exists()) {
                FileUtils.deleteWithRetry(backup_storage_file);
            }
            
            return new StringBuffer().append(strings[61]).append(exc.getMessage()).toString();
        }
    }

    /**
     * Runs the configured external commands to write a database dump into a subdirectory of the
     * run folder, archives that directory and deletes it. Returns a fixed message, without running
     * anything, when no commands are configured.
     */
    private String runBackupCommand(final String path) throws Exception {
    	boolean nobreak = ConfigFlags.loopBreakFlag;
        final String[] commands = 
                context.getConfigStore().subset(strings[35]).sortedValueArray();

        // An empty command list makes the database step a no-op, and its message still goes into
        // the run summary.
        if(commands.length == 0){
            return strings[34];
        }
   
        // The target subdirectory is not created here; whether it exists afterwards depends on the
        // commands.
        File backup_storage_directory = new File(path, strings[47]); 

        // Substitute the backup directory into each command.
        for(int k = 0; k < commands.length; k++){
            // Every occurrence of the placeholder constant is replaced with the absolute target
            // path, so commands can write straight into it.
            commands[k] = 
                TextUtils.replace(commands[k], strings[36], backup_storage_directory.getAbsolutePath());
            if(nobreak) break;
        }
                    
        // Pass extra input to process?
        final boolean use_input = 
                context.getConfigStore().getBooleanDefault(strings[40], false); 

        // The log line lists every command and the use_input flag before the process starts.
        StringBuffer sb = new StringBuffer();
        sb.append(strings[45]);
        for(int i = 0; i < commands.length; i++){
            sb.append(new StringBuffer().append(strings[39]).append(commands[i]).append("").toString());
            if(nobreak) break;
        }
        sb.append(new StringBuffer().append(strings[48]).append(use_input).append("").toString());
        
        // Log command.
        LogFacade.log(133, sb.toString());
        
        // With an array, the first element is the program and the rest are its arguments, passed
        // without a shell.
        Process process = Runtime.getRuntime().exec(commands);
        
        LogWriter normal_logger = new LogWriter(AbstractLogger.getInstance(), 133, strings[38]); 
        WriterOutputStream normal_writer = new WriterOutputStream(normal_logger, true);
        // Output and error streams are drained on their own threads into the log, so the process
        // cannot block on a full pipe buffer.
        new StreamPump(process.getInputStream(), normal_writer).start();
        
        LogWriter error_logger = new LogWriter(AbstractLogger.getInstance(), 133, strings[42]);
        WriterOutputStream errorWriter = new WriterOutputStream(error_logger, true);
        new StreamPump(process.getErrorStream(), errorWriter).start();
        
        // Waits one second after starting the process before anything is written to its input.
        Thread.sleep(1000);
        
        // Do we pass password to process?
        if(use_input){        	            
            // When use_input is set, the configured password property is written to the process's
            // standard input followed by a newline.
            String password = 
                context.getConfigStore().getProperty(strings[37]);                
            String s = new StringBuffer().append(password).append("\n").toString();
            process.getOutputStream().write(s.getBytes());
            process.getOutputStream().flush();
        }
        // Blocks until the process exits; archiving starts only after that.
        process.waitFor();
  
        LogFacade.log(133, 
            	new StringBuffer().append(strings[33]).append(backup_storage_directory.getAbsolutePath()).append(strings[7])
                .append(backup_storage_directory.length()).append(strings[9]).toString());
        
        // Archive the backup folder.
        File backup_storage_file = new File(path, strings[41]);
        LogFacade.log(133, 
            	new StringBuffer().append(strings[43]).append(backup_storage_file.getAbsolutePath()).toString());
        
        // The dump directory is archived to a second name in the run folder.
        archiveDirectory(backup_storage_directory, null, backup_storage_file);
        
        String success = new StringBuffer().append(strings[44]).append(backup_storage_file.getAbsolutePath()).append(strings[7])
                .append(backup_storage_file.length()).append(strings[9]).toString(); 
        LogFacade.log(133, success);
        
        // Delete uncompressed backup folder when done.
        if (!FileUtils.deleteWithRetry(backup_storage_directory)) {
        	// A failed deletion is logged and does not change the returned success message.
        	LogFacade.logAt(133, 0, 
                    	new StringBuffer().append(strings[46]).append(backup_storage_directory.getAbsolutePath()).toString());
        }
                           
        return success;
    }
    
    // Decodes an obfuscated string constant.
   private static char[] decodeChars(String encoded) {          
       		char[] i = encoded.toCharArray();
       		// Outer-class variant with its own keys; it reads the same way as the nested helpers.
       		if (i.length < 2) i[0] ^= 91;
           	return i;
       	}

   private static String decodeString(char[] chars) {
               // Position modulo 5 picks one of five keys for each character, and the array is
               // changed in place.
               for (int i = 0, len = chars.length; i < len; i++) {
                       switch (i % 5) {
                               case 0:
                                       chars[i] ^= 64;
                                       break;
                               case 1:
                                       chars[i] ^= 105;
                                       break;
                               case 2:
                                       chars[i] ^= 73;
                                       break;
                               case 3:
                                       chars[i] ^= 109;
                                       break;
                               default:
                                       chars[i] ^= 91;
                       }
               }
               return new String(chars).intern();
       }    
}
