/*
 * Manages twelve spool directories indexed by the DIR_ constants and moves message files between
 * them by renaming. The constructor resolves each directory path from properties, filling in
 * defaults under an optional root path. It then creates any missing directories and empties the
 * retry directory. New entries are written into the retry directory as scratch files, then renamed
 * into their target with copyIntoDir, which also backdates the file time. listDir and AgeFilter
 * select files by modification time, and named subdirectories under the DIR_SPAM slot can be
 * created, loaded in sorted order or removed. Loops over directories and files stop after one pass
 * when MailServer.breakLoops was set on entry.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.delivery.io.Envelope;
import com.welrelor.mail.delivery.io.SpoolMessage;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

public class FileCache {
    /**
     * Holds one directory per DIR_ constant, so its length of 12 must match the highest index plus
     * one.
     */
    private File[] dirs;
    /**
     * These values index dirs directly, so passing anything outside 0 to 11 to getDir, listDir or
     * the move methods throws ArrayIndexOutOfBoundsException.
     */
    public static final int DIR_INBOX = 0;
    public static final int DIR_OUTBOX = 1;
    public static final int DIR_DRAFTS = 2;
    public static final int DIR_SENT = 3;
    public static final int DIR_TRASH = 4;
    public static final int DIR_SPAM = 5;
    public static final int DIR_QUEUE = 6;
    public static final int DIR_ARCHIVE = 7;
    public static final int DIR_TEMP = 8;
    public static final int DIR_RETRY = 9;
    public static final int DIR_FAILED = 10;
    public static final int DIR_CACHE = 11;
    /**
     * This text is printed at the start of every file that writeTempAndNotify writes, just before
     * the recipient address line.
     */
    private String header;

    public FileCache(TypedProperties props) throws Exception {
        // The flag is read once here, so changing it later in the constructor does not alter how
        // the loops below behave.
        boolean loopFlag = MailServer.breakLoops;
        this.dirs = new File[12];
        this.header = props.getStringDefault(strings[40], strings[18]);
        // The root path is optional. When present, each directory key that is not set explicitly
        // gets the root, a separator and a per-key folder name. For example, a root of /spool
        // gives /spool, the separator, then that key's folder.
        String rootPath = props.getStringRequired(strings[31], false);
        if (rootPath != null) {
            if (props.getStringRequired(strings[25], false) == null) {
                props.put(strings[25], rootPath + File.separator + strings[28]);
            }
            if (props.getStringRequired(strings[34], false) == null) {
                props.put(strings[34], rootPath + File.separator + strings[16]);
            }
            if (props.getStringRequired(strings[14], false) == null) {
                props.put(strings[14], rootPath + File.separator + strings[13]);
            }
            if (props.getStringRequired(strings[38], false) == null) {
                props.put(strings[38], rootPath + File.separator + strings[23]);
            }
            if (props.getStringRequired(strings[39], false) == null) {
                props.put(strings[39], rootPath + File.separator + strings[37]);
            }
            if (props.getStringRequired(strings[33], false) == null) {
                props.put(strings[33], rootPath + File.separator + strings[27]);
            }
            if (props.getStringRequired(strings[30], false) == null) {
                props.put(strings[30], rootPath + File.separator + strings[21]);
            }
            if (props.getStringRequired(strings[17], false) == null) {
                props.put(strings[17], rootPath + File.separator + strings[26]);
            }
            if (props.getStringRequired(strings[19], false) == null) {
                props.put(strings[19], rootPath + File.separator + strings[29]);
            }
            if (props.getStringRequired(strings[32], false) == null) {
                props.put(strings[32], rootPath + File.separator + strings[35]);
            }
            if (props.getStringRequired(strings[20], false) == null) {
                props.put(strings[20], rootPath + File.separator + strings[12]);
            }
            if (props.getStringRequired(strings[24], false) == null) {
                props.put(strings[24], rootPath + File.separator + strings[22]);
            }
        }
        // A default was written above for every key read in this block, but keys and slots are
        // paired in a different order than in the defaults block. Any new directory must therefore
        // be added to both blocks and to the array size.
        String dirPath = props.getProperty(strings[34]);
        this.dirs[DIR_INBOX] = new File(dirPath);
        String outboxPath = props.getProperty(strings[14]);
        this.dirs[DIR_OUTBOX] = new File(outboxPath);
        String draftsPath = props.getProperty(strings[38]);
        this.dirs[DIR_DRAFTS] = new File(draftsPath);
        String sentPath = props.getProperty(strings[39]);
        this.dirs[DIR_SENT] = new File(sentPath);
        String trashPath = props.getProperty(strings[30]);
        this.dirs[DIR_TRASH] = new File(trashPath);
        String spamPath = props.getProperty(strings[17]);
        this.dirs[DIR_SPAM] = new File(spamPath);
        String queuePath = props.getProperty(strings[19]);
        this.dirs[DIR_QUEUE] = new File(queuePath);
        String archivePath = props.getProperty(strings[32]);
        this.dirs[DIR_ARCHIVE] = new File(archivePath);
        String tempPath = props.getProperty(strings[33]);
        this.dirs[DIR_TEMP] = new File(tempPath);
        String retryPath = props.getProperty(strings[20]);
        this.dirs[DIR_RETRY] = new File(retryPath);
        String failedPath = props.getProperty(strings[25]);
        this.dirs[DIR_FAILED] = new File(failedPath);
        String cachePath = props.getProperty(strings[24]);
        this.dirs[DIR_CACHE] = new File(cachePath);

        // Creates each missing directory, including its parents. If mkdirs fails, construction
        // aborts with the failing path in the message.
        int i = 0;
        while (i < this.dirs.length) {
            if (!this.dirs[i].exists() && !this.dirs[i].mkdirs()) {
                throw new Exception(strings[15] + this.dirs[i].getAbsolutePath());
            }
            i++;
            // When the flag was set on entry, only the first directory is checked.
            if (loopFlag) {
                break;
            }
        }

        // A cutoff of -1 lists every file. Clearing the retry directory removes scratch files left
        // from saveEntry, tryStoreEntry or writeTempAndNotify so they cannot collide with new temp
        // names. Any file that cannot be deleted aborts construction.
        File[] retryFiles = listDir(DIR_RETRY, -1L);
        int j = 0;
        while (j < retryFiles.length) {
            if (!retryFiles[j].delete()) {
                throw new Exception(strings[36] + retryFiles[j].getAbsolutePath());
            }
            j++;
            if (loopFlag) {
                break;
            }
        }

        // Toggles the global flag relative to its value at entry. Every later method here that
        // reads MailServer.breakLoops, and other classes that read it, see the new value.
        if (TNode.enabled) {
            MailServer.breakLoops = !loopFlag;
        }
    }

    /**
     * Only the failed and cache directories are purged. The meaning of maxAge is defined by
     * FileUtils.deleteOlderThan.
     */
    public void purgeOld(long maxAge) throws Exception {
        purgeDir(DIR_FAILED, maxAge);
        purgeDir(DIR_CACHE, maxAge);
    }

    /**
     * Applies FileUtils.deleteOlderThan to one slot. An out-of-range slot index throws before any
     * deletion.
     */
    public void purgeDir(int dir, long maxAge) throws Exception {
        File targetDir = getDir(dir);
        FileUtils.deleteOlderThan(targetDir, maxAge);
    }

    /**
     * Moves rather than copies: the file keeps its name and is renamed into the target slot. Any
     * existing file of that name is deleted first, and the result of that delete is not checked. A
     * failed rename throws with both paths. After the move, the file time is set two minutes into
     * the past. Up to six attempts are made, with 3 s sleeps between them, so this can block for
     * about 18 s. If every attempt fails, only a log entry is written and the moved file is still
     * returned.
     */
    public File copyIntoDir(File sourceFile, int dir) throws Exception {
        boolean loopFlag = MailServer.breakLoops;
        File destFile = new File(this.dirs[dir], sourceFile.getName());
        if (destFile.exists()) {
            destFile.delete();
        }

        if (!FileUtils.renameWithRetry(sourceFile, destFile)) {
            throw new Exception(strings[3] + sourceFile.getAbsolutePath() + strings[1] + destFile.getAbsolutePath() + errorSuffix);
        }

        // Despite its name, this tracks whether the timestamp was set, not the rename, which has
        // already succeeded.
        boolean renamed = false;
        int attempts = 0;
        while (attempts < 6 && !renamed) {
            // For example, with the clock at T ms the file time becomes T minus 120000, which is T
            // minus 2 minutes.
            if (!destFile.setLastModified(System.currentTimeMillis() - 120000L)) {
                Thread.sleep(3000L);
                // With the flag set, one failed attempt followed by a sleep counts as done, so no
                // warning is logged.
                if (loopFlag) {
                    renamed = true;
                }
            } else {
                renamed = true;
            }
            attempts++;
            if (loopFlag) {
                break;
            }
        }

        if (!renamed) {
            Log.logLevel(151, strings[5] + destFile.getAbsolutePath() + strings[6]);
        }

        return destFile;
    }

    /**
     * Returns an empty array when the directory is missing. maxAge is an absolute cutoff in epoch
     * milliseconds, not a duration. Files are kept only when their lastModified is strictly below
     * it, so a cutoff of now minus 60000 returns files untouched for over a minute. The value -1
     * returns every file.
     */
    public File[] listDir(int dir, long maxAge) {
        if (!this.dirs[dir].exists()) {
            return new File[0];
        }
        File[] files;
        // When the flag is set, the filter is used even for -1, but it still accepts every file in
        // that case.
        if (maxAge != -1L || MailServer.breakLoops) {
            files = this.dirs[dir].listFiles(new AgeFilter(maxAge));
        } else {
            files = this.dirs[dir].listFiles();
        }

        // listFiles returns null on an I/O error or if the path is not a directory. That case is
        // logged and treated as empty so callers can always loop over the result.
        if (files == null) {
            AbstractLogger.getInstance().logMessageAt(0, strings[4] + this.dirs[dir]);
            files = new File[0];
        }

        return files;
    }

    /**
     * Moves the selected files one by one with copyIntoDir and returns their new locations in
     * listing order. An exception part way through leaves the earlier files already moved and
     * propagates. With the flag set, only the first file moves and the remaining slots stay null.
     */
    public File[] moveFilesTo(int sourceDir, int destDir, long maxAge) throws Exception {
        boolean loopFlag = MailServer.breakLoops;
        File[] list = listDir(sourceDir, maxAge);
        File[] destFiles = new File[list.length];

        int i = 0;
        while (i < list.length) {
            destFiles[i] = copyIntoDir(list[i], destDir);
            i++;
            if (loopFlag) {
                break;
            }
        }

        return destFiles;
    }

    /**
     * Names carry a retry count as the marker in strings[0], a number, a dash and the rest of the
     * name. The parse assumes the marker is five characters long. For example, marker plus "3-abc"
     * becomes marker plus "4-abc", and a plain "abc" becomes marker plus "1-abc". A marked name
     * with no dash, or with a non-numeric count, throws from substring or parseInt.
     */
    public File renumberInto(File sourceFile, int dir) throws Exception {
        String filename = sourceFile.getName();
        int number = 0;
        String prefix = filename;

        if (filename.startsWith(strings[0])) {
            int dashIdx = filename.indexOf(45);
            number = Integer.parseInt(filename.substring(5, dashIdx));
            prefix = filename.substring(dashIdx + 1);
            // With the flag set, the whole old name is kept as the prefix and counting restarts at
            // 1.
            if (MailServer.breakLoops) {
                prefix = filename;
                number = 0;
            }
        }

        String newName = strings[0] + (number + 1) + '-' + prefix;
        File destFile = new File(this.dirs[dir], newName);

        if (!FileUtils.renameWithRetry(sourceFile, destFile)) {
            throw new Exception(strings[3] + sourceFile.getAbsolutePath() + strings[1] + destFile.getAbsolutePath() + errorSuffix);
        }

        // Unlike copyIntoDir, this stamps the current time and throws if the time cannot be set.
        if (!destFile.setLastModified(System.currentTimeMillis())) {
            throw new Exception(strings[2] + destFile.getAbsolutePath() + errorSuffix);
        }

        return destFile;
    }

    /**
     * Writes the entry under the envelope's file name in the retry directory, moves it into the
     * target slot and points the message at the moved file. The finally block removes the scratch
     * file only when creation or the move failed, because a successful move leaves nothing behind.
     */
    public SpoolMessage saveEntry(int dir, Envelope envelope, InputStream input) throws Exception {
        File tempFile = new File(this.dirs[DIR_RETRY], envelope.getFileName());
        SpoolMessage message;
        try {
            message = SpoolMessage.create(envelope, input, tempFile);
            File destFile = copyIntoDir(tempFile, dir);
            message.setFile(destFile);
        } finally {
            if (tempFile.exists() && !tempFile.delete()) {
                AbstractLogger.getInstance().logMessageAt(0, strings[7] + tempFile.getAbsolutePath());
            }
        }

        return message;
    }

    /**
     * Like saveEntry, but it deletes any stale scratch file first, uses the encoded factory and
     * deletes with retries. It returns null when createEncoded yields no message, in which case
     * nothing is moved.
     */
    public SpoolMessage tryStoreEntry(int dir, Envelope envelope, InputStream input) throws Exception {
        File tempFile = new File(this.dirs[DIR_RETRY], envelope.getFileName());
        if (tempFile.exists()) {
            tempFile.delete();
        }

        SpoolMessage message;
        try {
            message = SpoolMessage.createEncoded(envelope, input, tempFile);
            if (message != null) {
                File destFile = copyIntoDir(tempFile, dir);
                message.setFile(destFile);
            } else {
                if (tempFile.exists() && !FileUtils.deleteWithRetry(tempFile)) {
                    AbstractLogger.getInstance().logMessageAt(0, strings[7] + tempFile.getAbsolutePath());
                }
                message = null;
            }
        } finally {
            if (tempFile.exists() && !FileUtils.deleteWithRetry(tempFile)) {
                AbstractLogger.getInstance().logMessageAt(0, strings[7] + tempFile.getAbsolutePath());
            }
        }

        return message;
    }

    /**
     * Subdirectories live under the DIR_SPAM slot and are created on demand. Failing to create one
     * throws with its path.
     */
    public File getSubdir(String name) throws Exception {
        File dir = new File(this.dirs[DIR_SPAM], name);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception(strings[11] + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Creates the parent subdirectory if needed, but not the file itself.
     */
    public File getSubdirFile(String dirName, String fileName) throws Exception {
        File parent = getSubdir(dirName);
        return new File(parent, fileName);
    }

    /**
     * Removes the named subdirectory under DIR_SPAM and all of its contents, without creating it
     * first.
     */
    public void clearSubdir(String name) throws Exception {
        File dir = new File(this.dirs[DIR_SPAM], name);
        FileUtils.deleteRecursive(dir);
    }

    /**
     * Reads every file in the named subdirectory, in the order given by FileUtils comparator 1. On
     * the first unreadable file it logs the error and moves the file to the failed directory, or
     * deletes it if the move fails. It then restarts the whole load, so entries read earlier are
     * read again. A missing subdirectory yields an empty array.
     */
    public SpoolMessage[] loadEntries(String dirName) throws Exception {
        boolean loopFlag = MailServer.breakLoops;
        File dir = new File(this.dirs[DIR_SPAM], dirName);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            Arrays.sort(files, FileUtils.getComparator(1));
            SpoolMessage[] messages = new SpoolMessage[files.length];

            int i = 0;
            while (i < files.length) {
                try {
                    messages[i] = readEntryChecked(files[i]);
                } catch (Throwable t) {
                    AbstractLogger.getInstance().logMessageAt(0, strings[8] + files[i].getAbsolutePath() + strings[10]);
                    AbstractLogger.getInstance().logErrorAt(0, t);

                    // Move the unreadable entry aside, then start over
                    try {
                        copyIntoDir(files[i], DIR_FAILED);
                    } catch (Throwable t2) {
                        AbstractLogger.getInstance().logMessageAt(0, strings[9]);
                        files[i].delete();
                    }

                    return loadEntries(dirName);
                }

                i++;
                // With the flag set, only the first entry is read and the rest of the array stays
                // null.
                if (loopFlag) {
                    break;
                }
            }

            return messages;
        } else {
            return new SpoolMessage[0];
        }
    }

    /**
     * Builds a file in the retry directory from the header, a "local@domain" line and the copied
     * content. It then moves the file into the DIR_TRASH slot and passes the moved file to the
     * server host's notifyDirectStore. Failures are logged rather than thrown, and notification
     * happens only when both the write and the move succeed.
     */
    public void writeTempAndNotify(String localPart, String domain, InputStream content, String tempName) {
        File retryFile = null;
        FileOutputStream fos = null;
        boolean success = false;

        try {
            retryFile = new File(this.dirs[DIR_RETRY], tempName);
            fos = new FileOutputStream(retryFile);

            PrintStream ps = new PrintStream(fos);
            ps.print(this.header);
            ps.println(localPart + '@' + domain);

            // The content is copied straight to the file stream after the header and address have
            // been printed through the PrintStream.
            StreamCopier.getInstance().copyBuffered(content, fos);
            success = true;
        } catch (Throwable t) {
            AbstractLogger.getInstance().logMessageAt(0, strings[41] + this.dirs[DIR_RETRY].getAbsolutePath());
            AbstractLogger.getInstance().logErrorAt(0, t);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (success) {
            File destFile = null;

            try {
                destFile = copyIntoDir(retryFile, DIR_TRASH);
            } catch (Throwable t) {
                AbstractLogger.getInstance().logMessageAt(0, strings[41] + this.dirs[DIR_TRASH].getAbsolutePath());
                AbstractLogger.getInstance().logErrorAt(0, t);
            }

            if (destFile != null) {
                MailServer server = MailServer.getInstance();
                server.host.notifyDirectStore(destFile);
            }
        }

        // Removes the scratch file if the write failed or the move did not take it away.
        if (retryFile.exists()) {
            retryFile.delete();
        }
    }

    /**
     * Uses SpoolMessage.open. loadEntries uses readEntryChecked, which goes through
     * SpoolMessage.forFile instead.
     */
    public SpoolMessage readEntry(File file) throws Exception {
        return SpoolMessage.open(file);
    }

    public SpoolMessage readEntryChecked(File file) throws Exception {
        return SpoolMessage.forFile(file);
    }

    /**
     * Extracts the retry count written by renumberInto, for example 7 from marker plus "7-x". It
     * returns 0 for unmarked names or when the flag is set. A malformed marked name throws, as in
     * renumberInto.
     */
    public int getSequence(File file) {
        String name = file.getName();
        if (name.startsWith(strings[0])) {
            int dash = name.indexOf(45);
            int num = Integer.parseInt(name.substring(5, dash));
            return MailServer.breakLoops ? 0 : num;
        }
        return 0;
    }

    public File getDir(int dir) {
        return this.dirs[dir];
    }

    /**
     * Converts to a char array. A one-character input also has its single char XORed with 55
     * before decode runs.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ (char)55);
        }
        return chars;
    }

    // XORs each char with a five-step repeating key
    private static String decode(char[] data) {
        // Overwrites the passed array in place and interns the result, so equal decoded strings
        // share one instance.
        int len = data.length;
        int i = 0;
        while (len > i) {
            data[i] = (char)(data[i] ^ ((i % 5 == 0 ? 118 :
                    (i % 5 == 1 ? 113 :
                            (i % 5 == 2 ? 98 :
                                    (i % 5 == 3 ? 82 : 55))))));
            i++;
        }
        return new String(data).intern();
    }

    /**
     * Accepts every file for the value -1. Otherwise it accepts only files whose lastModified is
     * strictly less than the stored epoch-millisecond cutoff.
     */
    private class AgeFilter implements FileFilter {
        private long maxAge;

        AgeFilter(long age) {
            this.maxAge = age;
        }

        public boolean accept(File file) {
            if (this.maxAge == -1L) {
                return true;
            }
            return file.lastModified() < this.maxAge;
        }
    }

    private static final String errorSuffix = decode(toXorChars(""));
    /**
     * Calls above read messages and property keys from this table by index. Inserting or
     * reordering entries changes what every indexed lookup returns.
     */
    private static String[] strings = {
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars(""))
    };
}
