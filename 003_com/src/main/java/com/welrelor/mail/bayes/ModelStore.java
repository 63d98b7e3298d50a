/*
 * Owns a single BayesFilter and guards training, classification, persistence and reporting with
 * synchronized methods. Subject and body are joined into one document before being passed to the
 * filter. The model is saved as a zip entry whose name is a prefix plus a fixed suffix. Loading
 * swaps in a new PageCache and then recomputes scores, because classify reads stored scores. The
 * static testMode flag is read across the package.
 */
package com.welrelor.mail.bayes;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.MapDumper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ModelStore {
    /**
     * Log level used for routine progress messages.
     */
    private static final int LOG_INFO = 2;
    protected BayesFilter filter = new BayesFilter();
    /**
     * Static and mutable, so it affects every instance. When true, the package's loops stop after
     * their first item.
     */
    public static boolean testMode = false;

    /**
     * A one-character input has its single char XORed with an extra constant first.
     */
    private static char[] toXorChars(String raw) {
        char[] chars = raw.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x38;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5, then interns the result.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String[] strings = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    /**
     * Writes the token table as a single zip entry named from strings[4] plus strings[0].
     */
    public synchronized void saveToZip(File file) throws Exception {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        writeEntry(this.filter, zos, strings[4]);
        zos.close();
    }

    /**
     * The entry name built here must match the one readEntry looks for, or a saved model will not
     * load.
     */
    private void writeEntry(BayesFilter _filter, ZipOutputStream _zos, String _prefix) throws Exception {
        PageCache cache = _filter.getTokens();
        AbstractLogger.getInstance().logMessageAt(
                LOG_INFO, strings[2] + cache.size() + strings[1]);
        _zos.putNextEntry(new ZipEntry(_prefix + strings[0]));
        cache.save(_zos);
        _zos.closeEntry();
    }

    /**
     * Scores are recomputed after loading because the saved table supplies counts that classify
     * cannot use until probability() is applied.
     */
    public synchronized void loadFromZip(File file) throws Exception {
        ZipFile zipFile = new ZipFile(file);
        readEntry(this.filter, zipFile, strings[4]);
        zipFile.close();
        this.filter.recomputeProbabilities();
    }

    /**
     * Call after a batch of training so that classify sees the new counts.
     */
    public synchronized void recompute() {
        this.filter.recomputeProbabilities();
    }

    /**
     * Logs a message before and after emptying the filter's token table.
     */
    public void clearFilter() {
        AbstractLogger.getInstance().logMessageAt(LOG_INFO, strings[6]);
        this.filter.reset();
        AbstractLogger.getInstance().logMessageAt(LOG_INFO, strings[5]);
    }

    /**
     * Walks every entry and loads only the one whose name equals the prefix plus strings[0]. If
     * several match, the last one wins. If none match, the filter keeps its current table.
     */
    private void readEntry(BayesFilter _filter, ZipFile _zipFile, String _prefix) throws Exception {
        boolean test = testMode;
        for (Enumeration entries = _zipFile.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            InputStream inputStream = _zipFile.getInputStream(entry);
            String entryName = entry.getName();
            PageCache cache = null;

            if (entryName.equals(_prefix + strings[0])) {
                cache = new PageCache();
                cache.load(inputStream);
                _filter.setTokens(cache);
            }

            if (cache != null) {
                AbstractLogger.getInstance().logMessageAt(LOG_INFO,
                        strings[10] + cache.size() + " " + entryName + strings[11] + _prefix + "");
            }

            if (test) break;
        }
    }

    /**
     * Builds a text made of the token count and a full dump of the table from MapDumper.
     */
    private String describeFilter(BayesFilter f) {
        return strings[7] + f.getTokens().size() +
                strings[8] + MapDumper.dump(f.getTokens());
    }

    public synchronized String describe() {
        return strings[3] + describeFilter(this.filter);
    }

    /**
     * The "\n" after the subject ends that line, so a label set in the subject is cleared before
     * the body's tokens.
     */
    private String buildDocument(String subject, String body) {
        return strings[9] + subject + "\n" + body;
    }

    public synchronized void trainHam(String subject, String body)
            throws Exception {
        filter.trainHam(new StringReader(buildDocument(subject, body)));
    }

    public synchronized void trainSpam(String subject, String body)
            throws Exception {
        filter.trainSpam(new StringReader(buildDocument(subject, body)));
    }

    public synchronized double classify(String subject, String body)
            throws Exception {
        return filter.classify(new StringReader(buildDocument(subject, body)));
    }

    /**
     * Shrinks the token table to newSize through PageCache.trimTo.
     */
    public synchronized void setWindowSize(int newSize) {
        filter.getTokens().trimTo(newSize);
    }

    public TrainingStats getStats() {
        TrainingStats stats = new TrainingStats();
        PageCache cache = filter.getTokens();
        // The cache's hits counter is bumped once per trained message, so it is the total of spam
        // and ham messages trained.
        stats.totalCount = cache.getHits();
        stats.uniqueTokens = cache.size();
        return stats;
    }
}
