/*
 * Builds server backups: selected data directories, mail queues, calendars, contacts,
 * configuration files and the database are each written as a gzip-compressed archive into a newly
 * created folder, and older backup folders are then pruned. A backup starts either from backup(),
 * after an access check, or from a ScheduleTask that the host Timer fires at the configured hour
 * and minute. Both paths go through startBackup, which lets only one BackupRunner thread exist at
 * a time through the shared worker field. The runner calls one helper per selected area; each
 * helper writes its archive through zipFile or ArchiveWriter and returns a log line, and the
 * joined lines become the text of an Alert. refreshScheduleOptions reads the schedule from
 * configuration during init and again whenever the properties change.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.Alert;
import com.welrelor.freedom.common.BackupOptions;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.certretrieval.listing.CertListings;
import com.welrelor.freedom.certretrieval.listing.KeyEntry;
import com.welrelor.freedom.certretrieval.listing.LabelledId;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ArraySorter;
import com.welrelor.util.BoundedInputStream;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.LogWriter;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamPumpThread;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.StringUtils;
import com.welrelor.util.ThreadLocalMap;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WriterOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

/**
 * Registered with the host under SERVICE_NAME. The schedule fields are written by
 * refreshScheduleOptions and read by ScheduleTask on the timer thread, so a refresh changes the
 * time used for the next run.
 */
public class BackupService implements Service {
    
    /**
     * Assigned once in the static block. It is used both as the handler name passed to the host
     * and as the configuration section that holds the schedule settings.
     */
    public static final String SERVICE_NAME;
    
    /**
     * Server context saved by init; every other method depends on it for settings, the data
     * directory, temp files, the timer and the loggers, so init must run first.
     */
    private ServerContext host;
    /**
     * Only its length is used: backupDatabase strips that many leading characters from the JDBC
     * URL to get the database file path.
     */
    private String rootPrefix = strings[37];
    /**
     * Thread running the current backup, or null when idle. startBackup sets it under the object
     * lock, and BackupRunner.run clears it in its finally block.
     */
    private Thread worker;
    /**
     * Used as a set of Calendar day-of-week values, each Integer mapped to itself; rebuilt by
     * refreshScheduleOptions and checked with containsKey by ScheduleTask.run.
     */
    private HashMap scheduledDays = new HashMap();
    /**
     * Hour of day, 0 to 23, checked before it is stored; ScheduleTask reads it when it computes
     * the next run.
     */
    private int scheduleHour;
    /**
     * Minute, 0 to 59, checked before it is stored; read together with scheduleHour to compute
     * each run time.
     */
    private int scheduleMinute;
    /**
     * Most recently scheduled one-shot task. A refresh cancels it before scheduling a new one, and
     * each run replaces it with the task for the next day.
     */
    private ScheduleTask scheduleTask;
    
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Loads the schedule before registering the handler, so an invalid schedule makes init throw
     * before the service becomes reachable. The listener added last validates new properties and
     * then reloads the schedule.
     */
    public void init(ServerContext host) throws Exception {
        this.host = host;
        refreshScheduleOptions();
        host.registerHandler(SERVICE_NAME, this);
        // The listener's validate checks incoming properties; propertiesUpdated then applies them
        // through refreshScheduleOptions.
        ConfigService.registerPropertiesChangeListener(new ConfigValidator() {
            // Keys and message texts used only by this listener, built once when the class loads.
            private static String[] strings = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
                    fromXorChars(toXorChars("")),
                    fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
                    fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
                    fromXorChars(toXorChars("")) };

            // Rejects a configuration whose backup section has an hour outside 0 to 23, a minute
            // outside 0 to 59, or a backup path that does not exist, throwing FreedomException
            // with a message key and arguments. A missing hour or minute reads as 0 and passes; an
            // hour of 24 fails with the hour name and value 24 as arguments.
            public void validate(TypedProperties props)
                    throws Exception {
                TypedProperties bkProps = props.getSection(strings[1]);
                {
                    int backupHour = bkProps.getIntDefault(strings[0], 0);
                    if (backupHour < 0 || backupHour > 23) {
                        throw new FreedomException(strings[4],
                            new Object[] { strings[7], new Integer(backupHour) });
                    }
                }
                {
                    int backupMin = bkProps.getIntDefault(strings[5], 0);
                    if (backupMin < 0 || backupMin > 59) {
                        throw new FreedomException(strings[4],
                            new Object[] { strings[6], new Integer(backupMin) });
                    }
                }
                {
                    // The path must already exist on disk; this check does not create it.
                    String backupPath = bkProps.getString(strings[3]);
                    File f = new File(backupPath);
                    if (!f.exists()) {
                        throw new FreedomException(strings[2], new Object[] { backupPath });
                    }
                }
            }
            // Reapplies the schedule after the new properties are stored, which cancels the
            // pending task and schedules a fresh one.
            public void propertiesUpdated() throws Exception {
                refreshScheduleOptions();
            }
            private static char[] toXorChars(String s) { char[] chars = s.toCharArray(); if (chars.length < 2) { chars[0] ^= 25; } return chars; }
            private static String fromXorChars(char[] chars) { for (int i = 0, len = chars.length; i < len; i++) { int k = i % 5; chars[i] = (char) (chars[i] ^ (k == 0 ? 71 : k == 1 ? 127 : k == 2 ? 94 : k == 3 ? 77 : 25)); } return (new java.lang.String(chars)).intern(); }
        });
    }
    
    public void destroy() {
    }
    
    /**
     * The access check runs first, so a rejected key throws and starts nothing. The method returns
     * once the worker is started and does not wait for the backup to finish.
     */
    public void backup(UserKey key, BackupOptions options) throws Exception {
        host.getSettings().checkAccess(key);
        startBackup(options);
    }

    /**
     * Creates the worker under the lock so that two concurrent callers cannot both start one; when
     * a backup is already running, the request is dropped without an error. The thread is started
     * after the lock is released so that the lock is held only for the check and assignment.
     */
    private void startBackup(BackupOptions options) throws Exception {
        boolean start = false;
        synchronized (this) {
            if (worker == null) {
                worker = new Thread(new BackupRunner(options), strings[80]);
                start = true;
            }
        }
        if (start) {
            worker.start();
        }
    }

    /**
     * Writes three archives, each from a different entry in the data directory, and logs the path
     * and size of each. The three result lines are joined with newlines and have no trailing
     * newline; the caller adds one.
     */
    private String backupConfigFiles(String path) throws Exception {
        StringBuffer log = new StringBuffer();
        {
            File zip = new File(path, strings[28]);
            host.getErrorLogger().logMessageAt(133, strings[31] + zip.getAbsolutePath());
            zipFile(new File(host.getDataDirectory(), strings[29]), null, zip);
            // The size is read after zipFile has closed its streams, so it includes the gzip
            // trailer. The result line is a label, the archive path, a separator, the byte length
            // and a suffix, the same layout the other helpers use.
            String result = strings[25] + zip.getAbsolutePath() + strings[1] + zip.length() + strings[0];
            host.getErrorLogger().logMessageAt(133, result);
            log.append(result);
        }
        log.append('\n');
        {
            File zip = new File(path, strings[27]);
            host.getErrorLogger().logMessageAt(133, strings[30] + zip.getAbsolutePath());
            zipFile(new File(host.getDataDirectory(), strings[24]), null, zip);
            String result = strings[26] + zip.getAbsolutePath() + strings[1] + zip.length() + strings[0];
            host.getErrorLogger().logMessageAt(133, result);
            log.append(result);
        }
        log.append('\n');
        {
            File zip = new File(path, strings[34]);
            host.getErrorLogger().logMessageAt(133, strings[32] + zip.getAbsolutePath());
            zipFile(new File(host.getDataDirectory(), strings[33]), null, zip);
            String result = strings[35] + zip.getAbsolutePath() + strings[1] + zip.length() + strings[0];
            host.getErrorLogger().logMessageAt(133, result);
            log.append(result);
        }
        return log.toString();
    }

    /**
     * Archives one data-directory subtree and passes twelve names to addToArchive. A directory
     * whose name equals any of them is skipped with everything under it, at any depth; plain files
     * with those names are still archived.
     */
    private String backupMailQueues(String folder) throws Exception {
        File zip = new File(folder, strings[12]);
        host.getErrorLogger().logMessageAt(133, strings[22] + zip.getAbsolutePath());
        zipFile(new File(host.getDataDirectory(), strings[10]), new String[] {
                strings[20], strings[11], strings[17], strings[18],
                strings[21], strings[23], strings[15], strings[16],
                strings[14], strings[13], strings[9], strings[8] }, zip);
        String result = strings[19] + zip.getAbsolutePath() + strings[1] + zip.length() + strings[0];
        host.getErrorLogger().logMessageAt(133, result);
        return result;
    }

    /**
     * Archives one data-directory subtree whole, with no filter, and returns the same
     * path-and-size line used by the other helpers.
     */
    private String backupUserFolders(String folder) throws Exception {
        File zip = new File(folder, strings[39]);
        host.getErrorLogger().logMessageAt(133, strings[41] + zip.getAbsolutePath());
        zipFile(new File(host.getDataDirectory(), strings[42]), null, zip);
        String result = strings[40] + zip.getAbsolutePath() + strings[1] + zip.length() + strings[0];
        host.getErrorLogger().logMessageAt(133, result);
        return result;
    }
    
    /**
     * Same pattern as backupUserFolders, applied to a different data-directory entry and archive
     * name.
     */
    private String backupUserMail(String folder) throws Exception {
        File zip = new File(folder, strings[98]);
        host.getErrorLogger().logMessageAt(133, strings[99] + zip.getAbsolutePath());
        zipFile(new File(host.getDataDirectory(), strings[97]), null, zip);
        String result = strings[100] + zip.getAbsolutePath() + strings[1] + zip.length() + strings[0];
        host.getErrorLogger().logMessageAt(133, result);
        return result;
    }
    
    /**
     * A directory is written as a tar stream inside gzip, with its entries added by addToArchive.
     * A single file is gzip-compressed as raw bytes with no tar wrapper. In the finally block the
     * streams are closed from the outermost inward, so the tar and gzip trailers are flushed
     * before the file is closed. If inFile does not exist, it is not a directory, so opening it
     * throws and the output file is left behind.
     */
    private void zipFile(File inFile, String[] filters, File outFile) throws Exception {
        FileOutputStream fileOut = null;
        FileInputStream fileIn = null;
        BufferedOutputStream buffered = null;
        GZIPOutputStream gzip = null;
        TarOutputStream archive = null;
        try {
            fileOut = new FileOutputStream(outFile);
            buffered = new BufferedOutputStream(fileOut);
            gzip = new GZIPOutputStream(buffered);
            
            if (inFile.isDirectory()) {
                archive = new TarOutputStream(gzip);
                // Mode 2 is the Ant tar GNU long-file mode, so entry names longer than the
                // 100-character tar header field are written rather than rejected or cut short.
                archive.setLongFileMode(2);
                // The empty prefix makes the input directory's own name the top-level entry; for
                // example, a directory "q" holding "a.txt" yields the entries "q/" and "q/a.txt".
                addToArchive(inFile, archive, "", true, filters);
            } else {
                fileIn = new FileInputStream(inFile);
                StreamCopier.copyStream(fileIn, gzip);
            }
        } finally {
            StreamUtils.closeQuietly(archive);
            StreamUtils.closeQuietly(gzip);
            StreamUtils.closeQuietly(buffered);
            StreamUtils.closeQuietly(fileOut);
            StreamUtils.closeQuietly(fileIn);
        }
    }
    
    /**
     * Adds one file or directory to the archive, recursing depth-first into directories. A path
     * that no longer exists is skipped without an error. Filters compare only directory names,
     * exactly and case-sensitively. When failOnCopyError is true, each file is first copied to a
     * host temp file; if that copy fails, the error is logged and the file is left out, so the
     * archive still completes.
     */
    private void addToArchive(File f, TarOutputStream archive, String prefix,
            boolean failOnCopyError, String[] filters) throws Exception {
        boolean woot = MailService.flag != 0;
        if (!f.exists()) {
            return;
        }
        String entryName = prefix + f.getName();
        // A directory gets an entry ending in '/' with no data, and its children use that name as
        // their prefix, which builds nested paths such as "q/sub/b.txt".
        if (f.isDirectory()) {
            boolean include = true;
            String name = f.getName();
            if (filters != null) {
                for (int i = 0; i < filters.length && !woot; i++) {
                    String filter = filters[i];
                    if (name.equals(filter)) {
                        include = false;
                    }
                }
            }
            if (include) {
                entryName = entryName + '/';
                archive.putNextEntry(new TarEntry(entryName));
                archive.closeEntry();
                // listFiles returns null for a directory that cannot be read; such a directory is
                // kept as an empty entry.
                File[] children = f.listFiles();
                if (children != null) {
                    for (int i = 0; i < children.length && !woot; i++) {
                        File c = children[i];
                        addToArchive(c, archive, entryName, failOnCopyError, filters);
                    }
                }
            }
            // While MailService.flag is zero, a directory ends here, and the file-handling code
            // below runs only for non-directories.
            if (!woot) {
                return;
            }
        }
        File srcFile;
        // The entry size and modification time are taken from the temp copy, so the header matches
        // the bytes that are streamed even if the original file changes meanwhile.
        if (failOnCopyError) {
            File tmp = host.getTmpFile();
            try {
                FileUtils.copy(f, tmp);
            } catch (Throwable t) {
                host.getErrorLogger().logErrorMessageAt(0, strings[44] + f.getAbsolutePath(), t);
                return;
            }
            srcFile = tmp;
            if (woot) {
                srcFile = f;
            }
        } else {
            srcFile = f;
        }
        FileInputStream fileIn = null;
        try {
            TarEntry entry = new TarEntry(entryName);
            fileIn = new FileInputStream(srcFile);
            long fileLength = srcFile.length();
            entry.setSize(fileLength);
            entry.setModTime(srcFile.lastModified());
            archive.putNextEntry(entry);
            // The read is bounded to the length recorded in the header, because tar needs exactly
            // that many data bytes for the entry.
            BoundedInputStream bif = new BoundedInputStream(fileIn, 0L, fileLength);
            StreamCopier.getInstance().copyBuffered(bif, archive);
            archive.closeEntry();
        } finally {
            StreamUtils.closeQuietly(fileIn);
            // The temp copy is deleted after use; if that fails, only a message is logged, and the
            // archive entry is already complete.
            if (failOnCopyError) {
                if (!FileUtils.deleteWithRetry(srcFile)) {
                    host.getErrorLogger().logMessageAt(0, strings[43] + srcFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Copies the database file in use into destFolder, then executes an SQL statement over JDBC
     * that embeds the destFolder path. It then archives the folder into a file in destFolder's
     * parent and finally deletes destFolder. The archive therefore lands beside the working
     * folder, and the working folder is always removed, whether or not the backup succeeded.
     */
    private String backupDatabase(String destFolder) throws Exception {
        File dest = new File(destFolder);
        File zip = new File(dest.getParentFile(), strings[55]);
        host.getErrorLogger().logMessageAt(133, strings[59] + zip.getAbsolutePath());
        try {
            // Creates two subfolders in the working folder before any data is written into it.
            new File(dest, strings[60]).mkdirs();
            new File(dest, strings[56]).mkdirs();
            {
                TypedProperties hsqlProps = host.getTypedProperties();
                String jdbcUrl = hsqlProps.getString(strings[57]);
                String jdbcUser = hsqlProps.getString(strings[50]);
                String jdbcPass = hsqlProps.getString(strings[51]);
                // Assumes the URL starts with a prefix of rootPrefix's length; a shorter URL makes
                // substring throw, and the finally block still removes the working folder.
                String dbPath = jdbcUrl.substring(rootPrefix.length());
                File fileInUse = new File(dbPath);
                // The live database file is copied before the connection is opened, so the copy
                // reflects the file as it was before the statement below ran.
                FileUtils.copy(fileInUse, new File(dest, fileInUse.getName()));
                Connection con = null;
                try {
                    // The connection is closed in the finally block even if the statement throws;
                    // the statement object itself is not closed explicitly.
                    con = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPass);
                    con.createStatement().execute(strings[52] +
                        StringUtils.replaceAll2(
                            destFolder + strings[58], "", "") + strings[54]);
                } finally {
                    if (con != null) {
                        con.close();
                    }
                }
            }
            // Archiving starts only after the connection is closed, so everything the statement
            // wrote is already in the folder.
            zipFile(dest, null, zip);
            String result = strings[49] + zip.getAbsolutePath() + strings[1] + zip.length() + strings[0];
            host.getErrorLogger().logMessageAt(133, result);
            return result;
        } finally {
            // Exceptions from deleting the working folder, including a false return turned into an
            // exception, are logged and swallowed, so they never replace the method's return value
            // or the exception already in flight.
            try {
                if (!FileUtils.deleteRecursive(dest)) {
                    throw new Exception(strings[53] + dest.getAbsolutePath());
                }
            } catch (Throwable t) {
                host.getErrorLogger().logErrorAt(0, t);
            }
        }
    }

    /**
     * The folder name is a fixed prefix plus the current date formatted with a configured pattern.
     * When that name is taken, a counter is appended to the base name: if N exists it tries N1,
     * then N2, and so on, never N11. The result of mkdirs is not checked.
     */
    private File createBackupFolder(String folder) throws Exception {
        boolean woot = MailService.flag != 0;
        File backupFolder = new File(folder);
        SimpleDateFormat sdf = new SimpleDateFormat(strings[48]);
        String periodFolderName = strings[47] + sdf.format(new Date());
        File periodFolder = new File(backupFolder, periodFolderName);
        int n = 1;
        while (periodFolder.exists()) {
            periodFolder = new File(backupFolder, periodFolderName + n);
            n++;
            if (woot) {
                break;
            }
        }
        periodFolder.mkdirs();
        return periodFolder;
    }
    
    /**
     * Keeps the robust entries that sort last by name and deletes the rest. For example, with six
     * matching entries and robust 4, the first two names in sort order are deleted recursively.
     * With fewer entries than robust, toDelete is zero or negative and nothing is removed. Each
     * deletion's success or failure is logged.
     */
    private void pruneOldBackups(String folder, int robust) throws Exception {
        boolean woot = MailService.flag != 0;
        // Only names that start with the prefix are counted, so other files in the backup folder
        // are never pruned.
        File[] files = new File(folder).listFiles(new FilenameFilter() {
            private static String prefix = fromXorChars(toXorChars(""));

            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
            private static char[] toXorChars(String s) { char[] chars = s.toCharArray(); if (chars.length < 2) { chars[0] ^= 21; } return chars; }
            private static String fromXorChars(char[] chars) { for (int i = 0, len = chars.length; i < len; i++) { int k = i % 5; chars[i] = (char) (chars[i] ^ (k == 0 ? 13 : k == 1 ? 37 : k == 2 ? 43 : k == 3 ? 27 : 21)); } return (new java.lang.String(chars)).intern(); }
        });
        // Sorting by name means the oldest folders come first only if the folder names sort in
        // date order.
        ArraySorter.sort(files, new FileNameComparator());
        int toDelete = files.length - robust;
        for (int i = 0; i < toDelete && !woot; i++) {
            File file = files[i];
            if (!FileUtils.deleteRecursive(file)) {
                host.getErrorLogger().logMessageAt(133, strings[45] + file.getAbsolutePath());
            } else {
                host.getErrorLogger().logMessageAt(133, strings[46] + file.getAbsolutePath());
            }
        }
    }
    
    /**
     * Orders files by name only, with case-sensitive String.compareTo and no regard to parent
     * directory or timestamp.
     */
    private class FileNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            File f1 = (File) o1;
            File f2 = (File) o2;
            return f1.getName().compareTo(f2.getName());
        }
    }

    /**
     * Throws when the two trimmed password properties are equal. When scheduling is enabled, it
     * validates and stores the hour and minute, rebuilds scheduledDays, cancels any pending task
     * and schedules a new one-shot task for the next occurrence of that time. When scheduling is
     * disabled, it cancels the pending task and sets it to null. An invalid hour or minute throws
     * before anything is cancelled, so the old schedule stays active.
     */
    public void refreshScheduleOptions() throws Exception {
        boolean woot = MailService.flag != 0;
        TypedProperties localProps = host.getTypedProperties().getSection(SERVICE_NAME);
        {
            String configuredPassword = localProps.getProperty(strings[75]).trim();
            String newPassword = StringUtils.nullToEmpty(localProps.getStringRequired(strings[73], false)).trim();
            if (configuredPassword.equals(newPassword)) {
                throw new Exception(strings[74]);
            }
        }
        // A missing enabled flag counts as false, which takes the cancel branch.
        boolean schedEnabled = localProps.isTrueOrDefault(strings[70], false);
        if (schedEnabled) {
            int newHour = localProps.getInt(strings[79]);
            if (newHour < 0 || newHour > 23) {
                throw new FreedomException(strings[78], new Object[] { new Integer(newHour) });
            }
            scheduleHour = newHour;
            
            int newMinute = localProps.getInt(strings[71]);
            if (newMinute < 0 || newMinute > 59) {
                throw new FreedomException(strings[76], new Object[] { new Integer(newMinute) });
            }
            scheduleMinute = newMinute;
            
            // add the scheduled days of week
            scheduledDays.clear();
            // Index i reads the key prefix plus i and maps 0 to Calendar.SUNDAY through 6 to
            // Calendar.SATURDAY. Since Calendar.SUNDAY is 1, the stored value is i plus 1; for
            // example, key suffix 1 set true stores MONDAY, which is 2.
            for (int i = 0; i < 7 && !woot; i++) {
                if (localProps.isTrue(strings[72] + i)) {
                    int daysOfWeek;
                    switch (i) {
                        case 0:
                            daysOfWeek = Calendar.SUNDAY;
                            break;
                        case 1:
                            daysOfWeek = Calendar.MONDAY;
                            break;
                        case 2:
                            daysOfWeek = Calendar.TUESDAY;
                            break;
                        case 3:
                            daysOfWeek = Calendar.WEDNESDAY;
                            break;
                        case 4:
                            daysOfWeek = Calendar.THURSDAY;
                            break;
                        case 5:
                            daysOfWeek = Calendar.FRIDAY;
                            break;
                        case 6:
                            daysOfWeek = Calendar.SATURDAY;
                            break;
                        default:
                            continue;
                    }
                    Integer dayOfWeek = new Integer(daysOfWeek);
                    scheduledDays.put(dayOfWeek, dayOfWeek);
                }
            }
            
            // create the schedule tasks
            GregorianCalendar nextDay = new GregorianCalendar();
            // Seconds are set to 1 while milliseconds keep their current value, so each run time
            // is the configured hour and minute plus about one second.
            nextDay.set(Calendar.HOUR_OF_DAY, scheduleHour);
            nextDay.set(Calendar.MINUTE, scheduleMinute);
            nextDay.set(Calendar.SECOND, 1);
            
            Date nextScheduledTime = nextDay.getTime();
            // For example, with 02:30 configured, a refresh at 10:00 finds 02:30:01 today already
            // passed and moves to tomorrow, while a refresh at 01:00 keeps today.
            if (nextScheduledTime.getTime() < System.currentTimeMillis()) {
                // today's scheduled time has already passed, so schedule for the next day
                nextDay.add(Calendar.DATE, 1);
            }
            
            Timer timer = host.getTimer();
            // The old task is cancelled first so that only one chain of daily tasks stays alive
            // after repeated refreshes.
            if (scheduleTask != null) {
                scheduleTask.cancel();
            }
            scheduleTask = new ScheduleTask();
            AbstractLogger.getInstance().logMessageAt(133, strings[77] + nextDay.getTime());
            // A one-shot schedule: each ScheduleTask run schedules its own successor, so the chain
            // continues only while runs reach that step.
            timer.schedule(scheduleTask, nextDay.getTime());
        } else {
            if (scheduleTask != null) {
                scheduleTask.cancel();
                scheduleTask = null;
            }
        }
    }
    
    /**
     * One link in the daily chain. On each run it checks whether today is a scheduled day, builds
     * BackupOptions from configuration, starts the backup and schedules the next task for
     * tomorrow. The task is scheduled even on unscheduled days, so the chain keeps going.
     */
    private class ScheduleTask extends TimerTask {
        private boolean cancelled;
        /**
         * Message texts and property keys used by this task, built once when the class loads.
         */
        private static String[] strings = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")) };

        /**
         * Sets the flag before delegating, so a run that the timer has already dequeued but not
         * yet checked still exits early.
         */
        public boolean cancel() {
            cancelled = true;
            return super.cancel();
        }
        public void run() {
            try {
                try {
                    // A cancelled task returns without scheduling a successor; the finally block
                    // below still runs.
                    if (cancelled) {
                        Log.logLevel(133, strings[10] + this + strings[11]);
                        return;
                    }
                    
                    GregorianCalendar cal = new GregorianCalendar();
                    // DAY_OF_WEEK returns the same Calendar constant whatever the first day of the
                    // week, so the value can be compared directly with the keys in scheduledDays.
                    cal.setFirstDayOfWeek(Calendar.SUNDAY);
                    int currentDay = cal.get(Calendar.DAY_OF_WEEK);
                    if (scheduledDays.containsKey(new Integer(currentDay))) {
                        AbstractLogger.getInstance().logMessageAt(133, strings[5]);
                        TypedProperties localProps = host.getTypedProperties().getSection(strings[9]);
                        // Defaults when keys are missing: database, configuration files, calendars
                        // and contacts on; user folders, user mail and mail queues off; keepOld 3.
                        // notifyOnSuccess is not set here, so it keeps BackupOptions' own default.
                        BackupOptions options = new BackupOptions();
                        options.backupEmbeddedDb = localProps.isTrueOrDefault(strings[14], true);
                        options.backupUserFolders = localProps.isTrueOrDefault(strings[13], false);
                        options.backupUserMail = localProps.isTrueOrDefault(strings[0], false);
                        options.backupMailqueues = localProps.isTrueOrDefault(strings[8], false);
                        options.backupConfigurationFiles = localProps.isTrueOrDefault(strings[1], true);
                        options.backupCalendars = localProps.isTrueOrDefault(strings[7], true);
                        options.backupContacts = localProps.isTrueOrDefault(strings[4], true);
                        options.basePath = localProps.getString(strings[15]);
                        // A blank tmpPath later turns staging off in BackupRunner, so the backup
                        // is written straight into basePath.
                        options.tmpPath = localProps.getStringChecked(strings[2], false);
                        options.keepOld = localProps.getIntDefault(strings[6], 3);
                        // Returns right away; if a backup is already running, this day's backup is
                        // silently skipped.
                        startBackup(options);
                    } else {
                        AbstractLogger.getInstance().logMessageAt(133, strings[3] + currentDay + strings[12]);
                    }
                    
                    // The next time is computed from the current date plus one day, using the hour
                    // and minute as they are now, so a refresh made since the last run takes
                    // effect.
                    cal.set(Calendar.HOUR_OF_DAY, scheduleHour);
                    cal.set(Calendar.MINUTE, scheduleMinute);
                    cal.set(Calendar.SECOND, 1);
                    cal.add(Calendar.DATE, 1); // schedule for tomorrow
                    
                    AbstractLogger.getInstance().logMessageAt(2, strings[16] + cal.getTime());
                    
                    // The shared field is updated so that a later refreshScheduleOptions can
                    // cancel this newest task instead of one that has already run.
                    scheduleTask = new ScheduleTask();
                    host.getTimer().schedule(scheduleTask, cal.getTime());
                } catch (Throwable t) {
                    host.getErrorLogger().logErrorAt(0, t);
                }
            } finally {
                try {
                    host.restartServices();
                } catch (Throwable t) {
                    Log.logErrorAtLevel(0, t);
                }
            }
        }
        private static char[] toXorChars(String s) { char[] chars = s.toCharArray(); if (chars.length < 2) { chars[0] ^= 98; } return chars; }
        private static String fromXorChars(char[] chars) { for (int i = 0, len = chars.length; i < len; i++) { int k = i % 5; chars[i] = (char) (chars[i] ^ (k == 0 ? 27 : k == 1 ? 94 : k == 2 ? 6 : k == 3 ? 122 : 98)); } return (new java.lang.String(chars)).intern(); }
    }
    
    /**
     * Body of the worker thread. It works only on the cluster master, writes each selected area
     * into a new backup folder, optionally staged under tmpPath and then copied to basePath,
     * prunes older folders and sends an alert. The worker field is cleared in every case.
     */
    private class BackupRunner implements Runnable {
        private BackupOptions options;
        private static String[] strings = { fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")),
                fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };

        /**
         * Holds the options for one run; ScheduleTask and backup() each build a new runner per
         * request.
         */
        private BackupRunner(BackupOptions options) {
            this.options = options;
        }
        /** only backup embedded if selected and we are running the embedded db */
        private boolean needsDatabaseBackup() throws Exception {
            return (DatabaseType.getDialectCode() == 3 && options.backupEmbeddedDb);
        }
        /**
         * Areas are processed in a fixed order: mail queues, user folders, user mail, calendars,
         * contacts, configuration files, then database. A failure that throws stops the remaining
         * areas.
         */
        public void run() {
            try {
                // On a non-master node nothing is written and no alert is sent, but the finally
                // block still frees worker.
                if (host.getClusterInfo().isMaster()) {
                    StringBuffer log = new StringBuffer();
                    boolean backupDatabase = needsDatabaseBackup();
                    // Staging is used only when tmpPath has non-blank text.
                    boolean backupTmp = null != StringUtils.blankToNull(options.tmpPath);
                    // Equal paths are rejected because the staging folder would be copied onto
                    // itself and then deleted recursively, which would remove the backup.
                    if (backupTmp && options.tmpPath.equals(options.basePath)) {
                        throw new Exception(strings[2]);
                    }
                    // createBackupFolder already creates the folder; the second mkdirs simply
                    // returns false when the folder exists.
                    File backupFolder = createBackupFolder(backupTmp ? options.tmpPath : options.basePath);
                    backupFolder.mkdirs();
                    
                    if (options.backupMailqueues) {
                        log.append(backupMailQueues(backupFolder.getAbsolutePath()));
                        log.append('\n');
                    }
                    if (options.backupUserFolders) {
                        log.append(backupUserFolders(backupFolder.getAbsolutePath()));
                        log.append('\n');
                    }
                    if (options.backupUserMail) {
                        log.append(backupUserMail(backupFolder.getAbsolutePath()));
                        log.append('\n');
                    }
                    if (options.backupCalendars) {
                        log.append(backupCalendars(backupFolder.getAbsolutePath()));
                        log.append('\n');
                    }
                    if (options.backupContacts) {
                        log.append(backupContacts(backupFolder.getAbsolutePath()));
                        log.append('\n');
                    }
                    if (options.backupConfigurationFiles) {
                        log.append(backupConfigFiles(backupFolder.getAbsolutePath()));
                        log.append('\n');
                    }
                    
                    // When the dialect check passes, the database is backed up through
                    // backupDatabase into a subfolder that the method removes afterwards, leaving
                    // only the archive in backupFolder. When the option is set but the dialect
                    // differs, the external dump command is used instead.
                    if (backupDatabase) { // using the embedded database
                        File dbBackupFolder = new File(backupFolder, strings[12]);
                        log.append(backupDatabase(dbBackupFolder.getAbsolutePath()));
                        log.append('\n');
                    } else if (options.backupEmbeddedDb) {
                        log.append(runEmbeddedDbDump(backupFolder.getAbsolutePath()));
                        log.append('\n');
                    }
                    
                    // The staged folder is copied under basePath with the same name and then
                    // deleted; a failed delete is logged, and the copy in basePath is kept.
                    if (backupTmp) { // moving the backup to the final resting place
                        File base = new File(options.basePath);
                        File finalBackupFolder = new File(base, backupFolder.getName());
                        host.getErrorLogger().logMessageAt(133, strings[4] + finalBackupFolder.getAbsolutePath());
                        FileUtils.copy(backupFolder, finalBackupFolder);
                        host.getErrorLogger().logMessageAt(133, strings[5] + finalBackupFolder.getAbsolutePath());
                        host.getErrorLogger().logMessageAt(133, strings[3] + backupFolder.getAbsolutePath());
                        if (!FileUtils.deleteRecursive(backupFolder)) {
                            String errMsg = strings[10] + backupFolder.getAbsolutePath();
                            host.getErrorLogger().logTwo(133, 0, errMsg);
                        }
                        host.getErrorLogger().logMessageAt(133, strings[0] + backupFolder.getAbsolutePath());
                        log.append(strings[7] + finalBackupFolder.getAbsolutePath());
                        log.append('\n');
                    }
                    // One more than keepOld is kept because the new folder is among the entries
                    // listed. For example, keepOld 3 leaves the new folder plus the three most
                    // recent older ones. Only basePath is pruned, never tmpPath.
                    pruneOldBackups(options.basePath, options.keepOld + 1);
                    if (options.notifyOnSuccess) {
                        Alert alert = new Alert(2, strings[11], log.toString());
                        host.invokeWithArg(strings[9], strings[8], alert);
                    }
                }
            } catch (Throwable t) {
                String errMsg = strings[6] + t.toString();
                host.getErrorLogger().logTwo(0, 133, errMsg);
                try {
                    Alert alert = new Alert(2, strings[1], errMsg);
                    host.invokeWithArg(strings[9], strings[8], alert);
                } catch (Throwable t2) {
                    host.getErrorLogger().logErrorAt(0, t2);
                }
                host.logError(t);
            } finally {
                // Clearing worker is what lets the next startBackup create a thread; it runs even
                // when the runner did nothing.
                worker = null;
            }
        }
        private static char[] toXorChars(String s) { char[] chars = s.toCharArray(); if (chars.length < 2) { chars[0] ^= 86; } return chars; }
        private static String fromXorChars(char[] chars) { for (int i = 0, len = chars.length; i < len; i++) { int k = i % 5; chars[i] = (char) (chars[i] ^ (k == 0 ? 65 : k == 1 ? 54 : k == 2 ? 88 : k == 3 ? 34 : 86)); } return (new java.lang.String(chars)).intern(); }
    }
    
    /**
     * Walks every label, then every key under it, then that key's calendar tree. Each non-linked
     * calendar is exported to a temp file as text and added as label/keyName/calendarName plus an
     * extension. Errors for a single key are logged, host.shutdown is called, and the loop moves
     * on to the next key. Any other failure closes the archive, deletes the partial file and
     * returns an error line instead of throwing, so the other backup areas still run.
     */
    private String backupCalendars(String backupFolder) throws Exception {
        boolean woot = MailService.flag != 0;
        File zip = new File(backupFolder, strings[63]);
        host.getErrorLogger().logMessageAt(133, strings[68] + zip.getAbsolutePath());
        ArchiveWriter archive = null;
        try {
            archive = new ArchiveWriter(zip);
            // Each service call is wrapped by host.setState(1) before it and
            // host.restartServices() after it, and the same pairing repeats for every lookup and
            // export below.
            host.setState(1);
            List labels = CertListings.listLabels();
            host.restartServices();
            for (Iterator it = labels.iterator(); it.hasNext() && !woot;) {
                LabelledId labelId = (LabelledId) it.next();
                host.setState(1);
                List keys = CertListings.listKeysFor(labelId.getId());
                host.restartServices();
                for (Iterator itKeys = keys.iterator(); itKeys.hasNext() && !woot;) {
                    KeyEntry keyEntry = (KeyEntry) itKeys.next();
                    try {
                        host.setState(1);
                        Datum tree = CalendarService.instance.getTree(keyEntry.getKey());
                        host.restartServices();
                        for (Enumeration e = tree.children(); e.hasMoreElements() && !woot;) {
                            CalendarDatum c = (CalendarDatum) e.nextElement();
                            // Linked calendars are skipped, so only calendars that are not linked
                            // are exported.
                            if (!c.isLinked()) {
                                File tmpFile = host.getTmpFile();
                                host.setState(1);
                                FileOutputStream fileOut = null;
                                OutputStreamWriter writer = null;
                                BufferedWriter buffered = null;
                                try {
                                    fileOut = new FileOutputStream(tmpFile);
                                    writer = new OutputStreamWriter(fileOut, strings[64]);
                                    buffered = new BufferedWriter(writer);
                                    // The thread-local value is present only during the export
                                    // call and is discarded in finally, so it does not leak into
                                    // later work on this thread.
                                    ThreadLocalMap.putValue(strings[61], Boolean.TRUE);
                                    CalendarService.instance.exportCalendar(
                                        keyEntry.getKey(), c.getId(), buffered);
                                } finally {
                                    ThreadLocalMap.discard(strings[61]);
                                    StreamUtils.closeQuietly(buffered);
                                    StreamUtils.closeQuietly(writer);
                                    StreamUtils.closeQuietly(fileOut);
                                }
                                host.restartServices();
                                // For example, label "L", key name "K" and calendar "C" give the
                                // entry "L/K/C" followed by the fixed extension.
                                String entryName = labelId.getLabel() + '/' +
                                    keyEntry.getName() + '/' + c.getName() + strings[69];
                                archive.addEntry(tmpFile, entryName);
                                // A failed delete throws, which the per-key catch handles,
                                // skipping that key's remaining calendars.
                                FileUtils.deleteOrThrow(tmpFile);
                            }
                        }
                    } catch (Throwable t) {
                        Log.logMessageAndError(133, strings[65] +
                            keyEntry.getOwner(), t);
                        try {
                            host.shutdown();
                        } catch (Throwable tt) {
                            Log.logErrorAtLevel(0, tt);
                        }
                    }
                }
            }
            // The archive is closed before its length is read so that the size includes the tar
            // and gzip trailers; setting it to null keeps the catch block from closing it again.
            if (archive != null) {
                archive.close();
                archive = null;
            }
            String result = strings[66] + zip.getAbsolutePath() + strings[1] + zip.length() + strings[0];
            Log.logLevel(133, result);
            return result;
        } catch (Throwable t) {
            String errMsg = strings[62];
            Log.logWithCodeAndError(0, 133, errMsg, t);
            try {
                host.shutdown();
            } catch (Throwable tt) {
                Log.logErrorAtLevel(0, tt);
            }
            if (archive != null) {
                archive.close();
                archive = null;
            }
            if (zip.exists()) {
                FileUtils.deleteWithRetry(zip);
            }
            // The returned text replaces the success line in the backup log, so the overall backup
            // still succeeds and sends its alert.
            return strings[67] + t.getMessage();
        }
    }

    /**
     * Depth-first export of one contacts folder and its subfolders. A linked folder is skipped
     * together with its whole subtree, because the recursion happens only inside the branch for
     * folders that are not linked. Each exported folder becomes one archive entry under
     * label/keyName.
     */
    private void exportContactsFolder(ArchiveWriter archive, ContactsFolderDatum folder,
            LabelledId labelId, KeyEntry keyEntry) throws Exception {
        boolean woot = MailService.flag != 0;
        if (!folder.getShareSettings().isLinked()) {
            File tmpFile = host.getTmpFile();
            host.setState(1);
            FileOutputStream fileOut = null;
            BufferedOutputStream buffered = null;
            try {
                fileOut = new FileOutputStream(tmpFile);
                buffered = new BufferedOutputStream(fileOut);
                ContactService.instance.exportToOutlook(keyEntry.getKey(), folder.getIdPath(),
                    buffered, true, false, true);
            } finally {
                StreamUtils.closeQuietly(buffered);
                StreamUtils.closeQuietly(fileOut);
            }
            host.restartServices();
            // Slashes in the folder path become underscores, so nested folders appear as flat
            // entries; for example, "Contacts/Work" becomes "Contacts_Work" plus the extension.
            String folderName = folder.getPath().replace('/', '_');
            String entryName = labelId.getLabel() + '/' + keyEntry.getName() + '/' + folderName + strings[38];
            archive.addEntry(tmpFile, entryName);
            FileUtils.deleteOrThrow(tmpFile);
            for (Enumeration e = folder.children(); e.hasMoreElements() && !woot;) {
                ContactsFolderDatum c = (ContactsFolderDatum) e.nextElement();
                exportContactsFolder(archive, c, labelId, keyEntry);
            }
        }
    }
    
    /**
     * The same stream stack as zipFile, kept open so that many entries can be added one at a time.
     * The caller must call close to flush the tar and gzip trailers, otherwise the file is
     * incomplete.
     */
    private class ArchiveWriter {
        
        FileOutputStream fileOut = null;
        BufferedOutputStream buffered = null;
        GZIPOutputStream gzip = null;
        TarOutputStream archive = null;
        
        private ArchiveWriter(File outFile) throws Exception {
            fileOut = new FileOutputStream(outFile);
            buffered = new BufferedOutputStream(fileOut);
            gzip = new GZIPOutputStream(buffered);
            archive = new TarOutputStream(gzip);
            archive.setLongFileMode(2);
        }
        
        /**
         * A null srcFile adds a directory entry named entryName plus '/'. Otherwise the file's
         * length and modification time go into the header and exactly that many bytes are copied,
         * as tar requires.
         */
        private void addEntry(File srcFile, String entryName) throws Exception {
            boolean woot = MailService.flag != 0;
            if (srcFile == null) {
                TarEntry entry = new TarEntry(entryName + '/');
                archive.putNextEntry(entry);
                archive.closeEntry();
                if (!woot) {
                    return;
                }
            }
            
            TarEntry entry = new TarEntry(entryName);
            FileInputStream fileIn = null;
            try {
                fileIn = new FileInputStream(srcFile);
                long fileLength = srcFile.length();
                entry.setSize(fileLength);
                entry.setModTime(srcFile.lastModified());
                archive.putNextEntry(entry);
                BoundedInputStream bif = new BoundedInputStream(fileIn, 0L, fileLength);
                StreamCopier.getInstance().copyBuffered(bif, archive);
                archive.closeEntry();
            } finally {
                StreamUtils.closeQuietly(fileIn);
            }
        }
        
        /**
         * Closes from the outermost stream inward so each layer flushes into the one below before
         * the file itself is closed.
         */
        private void close() {
            StreamUtils.closeQuietly(archive);
            StreamUtils.closeQuietly(gzip);
            StreamUtils.closeQuietly(buffered);
            StreamUtils.closeQuietly(fileOut);
        }
    }

    /**
     * Same walk as backupCalendars, but over each key's contacts tree. There is no per-key catch
     * here, so an error for any key aborts the whole contacts archive, which is then closed,
     * deleted and reported as an error line.
     */
    private String backupContacts(String backupFolder) throws Exception {
        boolean woot = MailService.flag != 0;
        File zip = new File(backupFolder, strings[6]);
        host.getErrorLogger().logMessageAt(133, strings[7] + zip.getAbsolutePath());
        ArchiveWriter archive = null;
        try {
            archive = new ArchiveWriter(zip);
            host.setState(1);
            List labels = CertListings.listLabels();
            host.restartServices();
            for (Iterator it = labels.iterator(); it.hasNext() && !woot;) {
                LabelledId labelId = (LabelledId) it.next();
                host.setState(1);
                List keys = CertListings.listKeysFor(labelId.getId());
                host.restartServices();
                for (Iterator itKeys = keys.iterator(); itKeys.hasNext() && !woot;) {
                    KeyEntry keyEntry = (KeyEntry) itKeys.next();
                    host.setState(1);
                    ContactsFolderDatum tree = ContactService.instance.getTree(keyEntry.getKey(), 2);
                    host.restartServices();
                    // The tree is inserted under a new root node before it is exported.
                    RootDatum container = new RootDatum(strings[5]);
                    container.insert(tree);
                    exportContactsFolder(archive, tree, labelId, keyEntry);
                }
            }
            if (archive != null) {
                archive.close();
                archive = null;
            }
            String result = strings[3] + zip.getAbsolutePath() + strings[1] + zip.length() + strings[0];
            Log.logLevel(133, result);
            return result;
        } catch (Throwable t) {
            String errMsg = strings[4];
            Log.logWithCodeAndError(0, 133, errMsg, t);
            try {
                host.shutdown();
            } catch (Throwable tt) {
                Log.logErrorAtLevel(0, tt);
            }
            if (archive != null) {
                archive.close();
                archive = null;
            }
            if (zip.exists()) {
                FileUtils.deleteWithRetry(zip);
            }
            return strings[2] + t.getMessage();
        }
    }
    
    /**
     * Runtime.exec replaces the whole environment when given a non-null array, so the current
     * variables are copied as KEY=VALUE and one more entry, a prefix plus the password, is
     * appended. The array is sized one larger than the current environment for that extra entry.
     */
    private String[] buildEnvironment(String backupPassword) {
        boolean woot = MailService.flag != 0;
        final String prefix = strings[36];
        Map sysEnv = System.getenv();
        String[] environment = new String[sysEnv.size() + 1];
        int pos = 0;
        for (Iterator it = sysEnv.entrySet().iterator(); it.hasNext() && !woot;) {
            Map.Entry entry = (Map.Entry) it.next();
            String newEntry = (String) entry.getKey() + '=' + (String) entry.getValue();
            environment[pos++] = newEntry;
        }
        environment[pos] = prefix + backupPassword;
        return environment;
    }

    /**
     * Runs an external dump command taken from a configuration section and writes its output into
     * a temp file in backupFolder. If configured, the password is passed both in the environment
     * and on standard input. On exit code 0 the dump is gzip-compressed and the raw file deleted;
     * any other exit code throws. An empty command list returns a message without running
     * anything.
     */
    private String runEmbeddedDbDump(String backupFolder) throws Exception {
        boolean woot = MailService.flag != 0;
        TypedProperties dumpProps = host.getTypedProperties().getSection(strings[95]);
        // The command and its arguments are the section's values in the order sortedValueArray
        // returns them.
        String[] dumpCommand = dumpProps.sortedValueArray();
        if (dumpCommand.length == 0) {
            return strings[91];
        }
        File tmpFile = new File(backupFolder, strings[87]);
        for (int i = 0; i < dumpCommand.length && !woot; i++) {
            // Each argument has a placeholder replaced with the temp file path, so the command
            // knows where to write the dump.
            dumpCommand[i] = StringUtils.replaceAll2(dumpCommand[i], strings[82], tmpFile.getAbsolutePath());
        }
        boolean setPassword = host.getTypedProperties().isTrueOrDefault(strings[85], false);
        // Lists every argument plus the password flag, but never the password value itself.
        StringBuffer debugCommand = new StringBuffer(); // built only for logging
        debugCommand.append(strings[89]);
        for (int i = 0; i < dumpCommand.length && !woot; i++) {
            debugCommand.append(strings[93] + dumpCommand[i] + "");
        }
        debugCommand.append(strings[83] + setPassword + "");
        Log.logLevel(133, debugCommand.toString());
        String[] environment = null;
        if (setPassword) {
            String backupPassword = host.getProperties().getProperty(strings[51]);
            environment = buildEnvironment(backupPassword);
        }
        // A null environment makes the child inherit this process's environment.
        Process process = Runtime.getRuntime().exec(dumpCommand, environment);
        InputStream standardError = process.getErrorStream();
        InputStream standardOut = process.getInputStream();
        LogWriter logWriter = new LogWriter(AbstractLogger.getInstance(), 133, strings[81]);
        WriterOutputStream os = new WriterOutputStream(logWriter, true);
        // Standard output and standard error are drained on their own threads into the log;
        // without draining, the child could block once a pipe buffer fills.
        StreamPumpThread osInSpt = new StreamPumpThread(standardOut, os);
        osInSpt.start();
        logWriter = new LogWriter(AbstractLogger.getInstance(), 133, strings[84]);
        os = new WriterOutputStream(logWriter, true);
        StreamPumpThread osErrSpt = new StreamPumpThread(standardError, os);
        osErrSpt.start();
        // Waits one second before writing the password to standard input; a write failure is
        // logged and the method goes on to wait for the exit code.
        Thread.sleep(1000);
        if (setPassword) {
            try {
                String backupPassword = host.getProperties().getProperty(strings[51]) + "\n";
                process.getOutputStream().write(backupPassword.getBytes());
                process.getOutputStream().flush();
            } catch (IOException ioe) {
                Log.logErrorAtLevel(133, ioe);
            }
        }
        // Blocks the worker thread until the command exits, with no timeout.
        int exitCode = process.waitFor();
        if (exitCode == 0) {
            Log.logLevel(133, strings[96] + tmpFile.getAbsolutePath() + strings[1] + tmpFile.length() + strings[0]);
            if (!woot) {
                File zip = new File(backupFolder, strings[86]);
                Log.logLevel(133, strings[88] + zip.getAbsolutePath());
                // The dump is a single file, so zipFile gzip-compresses it without a tar wrapper.
                zipFile(tmpFile, null, zip);
                String result = strings[49] + zip.getAbsolutePath() + strings[1] + zip.length() + strings[0];
                Log.logLevel(133, result);
                // A raw dump that cannot be deleted is only logged; the compressed copy is still
                // returned as the result.
                if (!FileUtils.deleteWithRetry(tmpFile)) {
                    String errorMsg = strings[94] + tmpFile.getAbsolutePath();
                    Log.logWithCode(133, 0, errorMsg);
                }
                return result;
            }
        }
        // Reached for any non-zero exit code; the code appears in the message, and BackupRunner's
        // catch turns it into a failure alert.
        throw new Exception(strings[92] + exitCode + strings[90]);
    }
    
    private static char[] toXorChars(String s) { char[] chars = s.toCharArray(); if (chars.length < 2) { chars[0] ^= 33; } return chars; }
    private static String fromXorChars(char[] chars) { for (int i = 0, len = chars.length; i < len; i++) { char[] o = chars; int j = i; o[j] = ((char) (o[j] ^ (char) (i % 5 < 4 ? i % 5 == 2 ? 19 : i % 5 == 1 ? 13 : i % 5 == 3 ? 11 : 54 : 33))); } return (new java.lang.String(chars)).intern(); }
    /**
     * Message texts, file names and property keys shared by the outer class and indexed by number
     * everywhere; all 101 slots are filled once in the static block below.
     */
    private static String[] strings = new String[101];
    static {
    // SERVICE_NAME is set in the same static block, before any instance exists, so init can use it
    // for registration.
    SERVICE_NAME = fromXorChars(toXorChars(""));
    strings[0] = fromXorChars(toXorChars(""));
    strings[1] = fromXorChars(toXorChars(""));
    strings[2] = fromXorChars(toXorChars(""));
    strings[3] = fromXorChars(toXorChars(""));
    strings[4] = fromXorChars(toXorChars(""));
    strings[5] = fromXorChars(toXorChars(""));
    strings[6] = fromXorChars(toXorChars(""));
    strings[7] = fromXorChars(toXorChars(""));
    strings[8] = fromXorChars(toXorChars(""));
    strings[9] = fromXorChars(toXorChars(""));
    strings[10] = fromXorChars(toXorChars(""));
    strings[11] = fromXorChars(toXorChars(""));
    strings[12] = fromXorChars(toXorChars(""));
    strings[13] = fromXorChars(toXorChars(""));
    strings[14] = fromXorChars(toXorChars(""));
    strings[15] = fromXorChars(toXorChars(""));
    strings[16] = fromXorChars(toXorChars(""));
    strings[17] = fromXorChars(toXorChars(""));
    strings[18] = fromXorChars(toXorChars(""));
    strings[19] = fromXorChars(toXorChars(""));
    strings[20] = fromXorChars(toXorChars(""));
    strings[21] = fromXorChars(toXorChars(""));
    strings[22] = fromXorChars(toXorChars(""));
    strings[23] = fromXorChars(toXorChars(""));
    strings[24] = fromXorChars(toXorChars(""));
    strings[25] = fromXorChars(toXorChars(""));
    strings[26] = fromXorChars(toXorChars(""));
    strings[27] = fromXorChars(toXorChars(""));
    strings[28] = fromXorChars(toXorChars(""));
    strings[29] = fromXorChars(toXorChars(""));
    strings[30] = fromXorChars(toXorChars(""));
    strings[31] = fromXorChars(toXorChars(""));
    strings[32] = fromXorChars(toXorChars(""));
    strings[33] = fromXorChars(toXorChars(""));
    strings[34] = fromXorChars(toXorChars(""));
    strings[35] = fromXorChars(toXorChars(""));
    strings[36] = fromXorChars(toXorChars(""));
    strings[37] = fromXorChars(toXorChars(""));
    strings[38] = fromXorChars(toXorChars(""));
    strings[39] = fromXorChars(toXorChars(""));
    strings[40] = fromXorChars(toXorChars(""));
    strings[41] = fromXorChars(toXorChars(""));
    strings[42] = fromXorChars(toXorChars(""));
    strings[43] = fromXorChars(toXorChars(""));
    strings[44] = fromXorChars(toXorChars(""));
    strings[45] = fromXorChars(toXorChars(""));
    strings[46] = fromXorChars(toXorChars(""));
    strings[47] = fromXorChars(toXorChars(""));
    strings[48] = fromXorChars(toXorChars(""));
    strings[49] = fromXorChars(toXorChars(""));
    strings[50] = fromXorChars(toXorChars(""));
    strings[51] = fromXorChars(toXorChars(""));
    strings[52] = fromXorChars(toXorChars(""));
    strings[53] = fromXorChars(toXorChars(""));
    strings[54] = fromXorChars(toXorChars(""));
    strings[55] = fromXorChars(toXorChars(""));
    strings[56] = fromXorChars(toXorChars(""));
    strings[57] = fromXorChars(toXorChars(""));
    strings[58] = fromXorChars(toXorChars(""));
    strings[59] = fromXorChars(toXorChars(""));
    strings[60] = fromXorChars(toXorChars(""));
    strings[61] = fromXorChars(toXorChars(""));
    strings[62] = fromXorChars(toXorChars(""));
    strings[63] = fromXorChars(toXorChars(""));
    strings[64] = fromXorChars(toXorChars(""));
    strings[65] = fromXorChars(toXorChars(""));
    strings[66] = fromXorChars(toXorChars(""));
    strings[67] = fromXorChars(toXorChars(""));
    strings[68] = fromXorChars(toXorChars(""));
    strings[69] = fromXorChars(toXorChars(""));
    strings[70] = fromXorChars(toXorChars(""));
    strings[71] = fromXorChars(toXorChars(""));
    strings[72] = fromXorChars(toXorChars(""));
    strings[73] = fromXorChars(toXorChars(""));
    strings[74] = fromXorChars(toXorChars(""));
    strings[75] = fromXorChars(toXorChars(""));
    strings[76] = fromXorChars(toXorChars(""));
    strings[77] = fromXorChars(toXorChars(""));
    strings[78] = fromXorChars(toXorChars(""));
    strings[79] = fromXorChars(toXorChars(""));
    strings[80] = fromXorChars(toXorChars(""));
    strings[81] = fromXorChars(toXorChars(""));
    strings[82] = fromXorChars(toXorChars(""));
    strings[83] = fromXorChars(toXorChars(""));
    strings[84] = fromXorChars(toXorChars(""));
    strings[85] = fromXorChars(toXorChars(""));
    strings[86] = fromXorChars(toXorChars(""));
    strings[87] = fromXorChars(toXorChars(""));
    strings[88] = fromXorChars(toXorChars(""));
    strings[89] = fromXorChars(toXorChars(""));
    strings[90] = fromXorChars(toXorChars(""));
    strings[91] = fromXorChars(toXorChars(""));
    strings[92] = fromXorChars(toXorChars(""));
    strings[93] = fromXorChars(toXorChars(""));
    strings[94] = fromXorChars(toXorChars(""));
    strings[95] = fromXorChars(toXorChars(""));
    strings[96] = fromXorChars(toXorChars(""));
    strings[97] = fromXorChars(toXorChars(""));
    strings[98] = fromXorChars(toXorChars(""));
    strings[99] = fromXorChars(toXorChars(""));
    strings[100] = fromXorChars(toXorChars(""));
    
}
}
