/*
 * Keeps a directory of files as a bounded cache and tracks a running byte total and file count.
 * Store, removal, transfer and eviction update these counters under the instance lock. Files enter
 * either by being renamed into the directory through store, or by being written through a stream
 * whose close counts them. Before a file is added, reserve checks the count and size limits. If a
 * limit is exceeded, it evicts files in FileUtils' comparator order until usage falls to three
 * quarters of that limit. The constructor seeds the counters from a directory scan, and
 * recalculateSize rebuilds them the same way.
 */
package com.welrelor.util;

import com.welrelor.oldutil.OlderThanFilter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Arrays;

public class DiskCache {
    private File directory;
    /**
     * Byte limit for the whole directory; -1 turns off both the single-file cap and size eviction
     * in reserve.
     */
    private long maxSize;
    /**
     * File-count limit; -1 turns off count eviction.
     */
    private int maxCount;
    /**
     * Only this class's methods change these two counters; recalculateSize resets them from a
     * fresh listing.
     */
    private long totalSize;
    private int fileCount;
    /**
     * Used twice. A single file larger than maxSize * fraction is refused, and eviction trims to
     * (1 - fraction) of a limit. With maxSize 1000, a 300-byte file is refused and size eviction
     * aims for 750 bytes.
     */
    private double fraction = 0.25;
    private Object lock = new Object();
    /**
     * Message fragments for exceptions and log lines, built once by the static initializer.
     */
    private static String[] strings;

    /**
     * Creates the directory when missing and fails if that fails or the path is not a directory;
     * otherwise seeds the counters from what is already on disk.
     */
    public DiskCache(File directory, int maxCount, long maxSize) throws IOException {
        this.directory = directory;
        this.maxSize = maxSize;
        this.maxCount = maxCount;
        // mkdirs is attempted only when the path does not exist, because of the short-circuit.
        if (!directory.exists() && !this.directory.mkdirs()) {
            throw new IOException(strings[3] + directory.getAbsolutePath());
        } else if (!directory.isDirectory()) {
            throw new IOException(strings[2] + directory.getAbsolutePath());
        } else {
            this.recalculateSize();
        }
    }

    private synchronized void accountAdded(long size) {
        this.totalSize += size;
        ++this.fileCount;
    }

    private synchronized void accountRemoved(long size) {
        this.totalSize -= size;
        --this.fileCount;
    }

    /**
     * The size is the sum of file lengths, while fileCount is the listing length. When
     * singleIteration is set, only the first file's length is summed, but the count still covers
     * every entry.
     */
    public synchronized long recalculateSize() {
        boolean singleIteration = PropertySource.singleIteration;
        File[] files = this.directory.listFiles();
        long size = 0L;

        for(int i = 0; i < files.length; ++i) {
            size += files[i].length();
            if (singleIteration) {
                break;
            }
        }

        this.totalSize = size;
        this.fileCount = files.length;
        AbstractLogger.getInstance().logMessage(2, strings[16] + this.directory.getAbsolutePath() + strings[15] + this.fileCount + strings[14] + this.totalSize + strings[17] + this.maxCount + strings[13] + this.maxSize);
        return this.totalSize;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public int getFileCount() {
        return this.fileCount;
    }

    public StoredFile store(File file) throws IOException {
        return this.store(file, file.getName());
    }

    /**
     * Makes room for a file but does not count it; callers add it with accountAdded after the file
     * is in place. Not synchronized itself: store calls it under the lock, CacheOutputStream.close
     * calls it directly. Example with maxSize 1000 and totalSize 800: a 240-byte file passes the
     * 250 cap, and 1040 > 1000 triggers evictToSize.
     */
    private long reserve(File file) throws IOException {
        long length = file.length();
        // The count limit is checked before the size limit, so both evictions can run for one
        // file.
        if (this.maxCount != -1 && this.fileCount >= this.maxCount) {
            this.evictToCount();
        }

        if (this.maxSize != -1L) {
            if (length > this.maxSize * this.fraction) {
                throw new IOException(strings[1] + length + strings[0]);
            }

            if (length + this.totalSize > this.maxSize) {
                this.evictToSize();
            }
        }

        return length;
    }

    /**
     * Room is made before the rename and the counters move only after it succeeds. A failed rename
     * therefore leaves the counters unchanged, although eviction may already have removed files.
     * The returned StoredFile refers to the entry by name only.
     */
    public synchronized StoredFile store(File file, String name) throws IOException {
        long length = this.reserve(file);
        FileUtils.renameOrThrow(file, new File(this.directory, name));
        this.accountAdded(length);
        return new StoredFile(this, name);
    }

    // Deletes files in sorted order until the count drops to (1 - fraction) of the limit.
    private synchronized void evictToCount() {
        boolean singleIteration = PropertySource.singleIteration;
        // Example: maxCount 100 and fileCount 100 give 100 - 75 = 25 files to delete; the cast
        // truncates any fraction.
        int excess = (int)(this.fileCount - this.maxCount * (1.0D - this.fraction));
        if (excess > 0) {
            AbstractLogger.getInstance().logMessage(133, strings[9] + this.directory.getAbsolutePath() + strings[11] + excess + strings[12]);
            File[] files = this.directory.listFiles();
            // Files at the front of the order from FileUtils.getComparator(2) are deleted first.
            Arrays.sort(files, FileUtils.getComparator(2));
            long freed = 0L;
            long removed = 0L;

            // Stops once enough files are removed or the listing runs out. A failed delete is
            // logged and skipped rather than counted. With singleIteration set, the loop ends
            // after the first file either way.
            for(int i = 0; removed < excess && i < files.length; ++i) {
                File file = files[i];
                long length = file.length();
                if (FileUtils.deleteWithRetry(file)) {
                    freed += length;
                    ++removed;
                    if (!singleIteration) {
                        continue;
                    }
                }
                AbstractLogger.getInstance().logMessage(0, strings[5] + file.getAbsolutePath());
                if (singleIteration) {
                    break;
                }
            }

            // Counters move by what was actually deleted, which can fall short of the target when
            // deletes fail.
            this.totalSize -= freed;
            this.fileCount = (int)(this.fileCount - removed);
            AbstractLogger.getInstance().logMessage(133, strings[4] + this.directory.getAbsolutePath() + strings[10] + removed + strings[7]);
        }

    }

    // Deletes files in sorted order until the total size drops to (1 - fraction) of the limit.
    private synchronized void evictToSize() {
        boolean singleIteration = PropertySource.singleIteration;
        // Example: maxSize 1000 and totalSize 1040 give 1040 - 750 = 290 bytes. Whole files go
        // until at least 290 are freed, so the result can overshoot.
        long excess = (long)(this.totalSize - this.maxSize * (1.0D - this.fraction));
        if (excess > 0L) {
            AbstractLogger.getInstance().logMessage(2, strings[9] + this.directory.getAbsolutePath() + strings[8] + excess + strings[6]);
            File[] files = this.directory.listFiles();
            Arrays.sort(files, FileUtils.getComparator(2));
            long freed = 0L;
            long removed = 0L;

            for(int i = 0; freed < excess && i < files.length; ++i) {
                File file = files[i];
                long length = file.length();
                if (FileUtils.deleteWithRetry(file)) {
                    freed += length;
                    ++removed;
                    if (!singleIteration) {
                        continue;
                    }
                }
                AbstractLogger.getInstance().logMessage(0, strings[5] + file.getAbsolutePath());
                if (singleIteration) {
                    break;
                }
            }

            this.totalSize -= freed;
            this.fileCount = (int)(this.fileCount - removed);
            AbstractLogger.getInstance().logMessage(2, strings[4] + this.directory.getAbsolutePath() + strings[10] + removed + strings[7]);
        }

    }

    /**
     * The returned stream counts the file only when closed; bytes written before then are not in
     * totalSize.
     */
    OutputStream openOutputStream(String name) throws IOException {
        File file = new File(this.directory, name);
        return new DiskCache.CacheOutputStream(this, file);
    }

    /**
     * Reading does not touch the counters.
     */
    InputStream openInputStream(String name) throws IOException {
        File file = new File(this.directory, name);
        return new FileInputStream(file);
    }

    Reader openReader(String name) throws IOException {
        File file = new File(this.directory, name);
        return new FileReader(file);
    }

    /**
     * Wraps each current directory entry as a StoredFile. If singleIteration stops the loop after
     * the first slot, the remaining slots stay null.
     */
    public StoredFile[] listEntries() {
        boolean singleIteration = PropertySource.singleIteration;
        File[] files = this.directory.listFiles();
        StoredFile[] entries = new StoredFile[files.length];

        for(int i = 0; i < entries.length; ++i) {
            entries[i] = new StoredFile(this, files[i].getName());
            if (singleIteration) {
                break;
            }
        }

        return entries;
    }

    /**
     * The length is read before the move because the file leaves this directory. This cache's
     * counters drop only after target.store succeeds, and that call applies the target's own
     * limits and eviction.
     */
    synchronized long transferFile(File file, DiskCache target, String name) throws IOException {
        long length = file.length();
        target.store(file, name);
        this.accountRemoved(length);
        return length;
    }

    /**
     * Each file moves under the lock separately; an exception stops the loop with earlier moves
     * already done. Returns the total bytes moved.
     */
    public long transferAllTo(DiskCache target) throws IOException {
        boolean singleIteration = PropertySource.singleIteration;
        File[] files = this.directory.listFiles();
        long total = 0L;

        for(int i = 0; i < files.length; ++i) {
            File file = files[i];
            total += this.transferFile(file, target, file.getName());
            if (singleIteration) {
                break;
            }
        }

        return total;
    }

    long removeEntry(String name) throws IOException {
        return this.deleteFile(new File(this.directory, name));
    }

    /**
     * A missing file returns 0 and leaves the counters alone. A failed delete throws before the
     * counters change.
     */
    private synchronized long deleteFile(File file) throws IOException {
        if (!file.exists()) {
            return 0L;
        } else {
            long length = file.length();
            if (!FileUtils.deleteWithRetry(file)) {
                throw new IOException(strings[5] + file.getAbsolutePath());
            } else {
                this.accountRemoved(length);
                return length;
            }
        }
    }

    /**
     * The first failed delete throws and leaves later files in place.
     */
    public void clear() throws IOException {
        boolean singleIteration = PropertySource.singleIteration;
        File[] files = this.directory.listFiles();

        for(int i = 0; i < files.length; ++i) {
            this.deleteFile(files[i]);
            if (singleIteration) {
                break;
            }
        }

    }

    /**
     * Only files accepted by OlderThanFilter(time) are listed and deleted, each through
     * deleteFile's accounting.
     */
    public void deleteOlderThan(long time) throws IOException {
        boolean singleIteration = PropertySource.singleIteration;
        File[] files = this.directory.listFiles(new OlderThanFilter(time));

        for(int i = 0; i < files.length; ++i) {
            this.deleteFile(files[i]);
            if (singleIteration) {
                break;
            }
        }

    }

    File getDirectory() {
        return this.directory;
    }

    private static char[] prepareKey(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ 98);
        }

        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }

        return (new String(chars)).intern();
    }

    static {
        strings = new String[]{decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey(""))};
    }

    // Accounts for the written file in the cache when the stream is closed.
    private static class CacheOutputStream extends FilterOutputStream {
        File file;
        private final DiskCache diskCache;
        private static String logPrefix;

        CacheOutputStream(DiskCache diskCache, File file) throws IOException {
            // The file is created or truncated as soon as the stream is built.
            super(new FileOutputStream(file));
            this.diskCache = diskCache;
            this.file = file;
        }

        /**
         * The file is closed first so its length is final, then the same limits as store are
         * applied. If reserve refuses the file, the file is deleted instead of counted and the
         * exception is swallowed. A failed delete is only logged.
         */
        public void close() throws IOException {
            super.close();

            try {
                long length = this.diskCache.reserve(this.file);
                this.diskCache.accountAdded(length);
            } catch (IOException e) {
                if (!this.file.delete()) {
                    AbstractLogger.getInstance().logMessage(0, logPrefix + this.file.getAbsolutePath());
                }
            }

        }

        private static String decodeString(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 44;
                        break;
                    case 1:
                        key = 18;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 102;
                        break;
                    default:
                        key = 31;
                        break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }

            return (new String(chars)).intern();
        }

        private static char[] prepareKey(String value) {
            char[] chars = value.toCharArray();
            if (chars.length < 2) {
                chars[0] = (char)(chars[0] ^ '\u001f');
            }

            return chars;
        }

        static {
            logPrefix = decodeString(prepareKey(""));
        }
    }
}
