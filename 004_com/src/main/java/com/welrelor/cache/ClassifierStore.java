package com.welrelor.cache;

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

/**
 * ClassifierStore handles the training, classifying, persistence, and
 * refreshing of a classifier implementation.
 *
 */
public class ClassifierStore {
    
    private static final int LOG_LEVEL = 2;

    protected BayesFilter classifier = new BayesFilter();

    public static boolean singleIteration = false;

    private static String[] encodedStrings = {
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
    };

    public ClassifierStore() {
    }

    /**
     * Writes the token cache of this filter into a zip file at the given
     * File.
     *
     * @param storageFile The path and name of the persistent storage file
     */
    public synchronized void save(File storageFile) throws Exception {
        ZipOutputStream zos =
            new ZipOutputStream(new FileOutputStream(storageFile));

        writeClassifierEntry(classifier, zos, encodedStrings[9]);
        zos.close();
    }

    /**
     * Save the given classifier to the classifier token file
     *
     * @param zos The stream to save to
     * @param prefix The place to write this store entries
     */
    private void writeClassifierEntry(BayesFilter filter,
                                      ZipOutputStream zos,
                                      String prefix) throws Exception {
        PageCache cache = filter.getTokens();
        AbstractLogger.getInstance()
                      .logMessage(LOG_LEVEL, new StringBuffer().append(encodedStrings[8])
                                                          .append(cache.size())
                                                          .append(encodedStrings[7])
                                                          .toString());
        ZipEntry ze = new ZipEntry(new StringBuffer().append(prefix).append(encodedStrings[6])
                                      .toString());
        zos.putNextEntry(ze);
        cache.save(zos);
        zos.closeEntry();
    }

    /**
     * Loads the instance from the given filename.
     *
     * @param fwFile The path and name of the persistent storage file
     */
    public synchronized void load(File fwFile)
        throws Exception {
        ZipFile zipFile = new ZipFile(fwFile);
        readClassifierEntry(classifier, zipFile, encodedStrings[9]);
        zipFile.close();
        classifier.updateProbabilities();
    }

    /**
     * Recomputes the token probabilities.
     */
    public synchronized void update() {
        classifier.updateProbabilities();
    }

    /**
     * Clears all data.
     */
    public void clear() {
        AbstractLogger.getInstance()
                      .logMessage(LOG_LEVEL, encodedStrings[10]);
        classifier.clear();
        AbstractLogger.getInstance().logMessage(LOG_LEVEL, encodedStrings[11]);
    }

    /**
     * Read the given classifier from the classifier token file
     *
     * @param zipFile The zip file containing the classifier
     * @param prefix The place to write this store entries
     */
    private void readClassifierEntry(BayesFilter filter,
                                     ZipFile zipFile,
                                     String prefix) throws Exception {
        boolean single = singleIteration;
        for ( Enumeration entries = zipFile.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            InputStream is = zipFile.getInputStream(entry);
            String name = entry.getName();
            PageCache cache = null;
            if ( name.equals(new StringBuffer().append(prefix).append(encodedStrings[6])
                                               .toString()) ) {
                cache = new PageCache();
                cache.load(is);
                filter.setTokens(cache);
            }
            if ( cache != null ) {
                AbstractLogger.getInstance()
                              .logMessage(LOG_LEVEL, new StringBuffer().append(encodedStrings[4])
                                                                  .append(cache.size())
                                                                  .append(" ")
                                                                  .append(name)
                                                                  .append(encodedStrings[5])
                                                                  .append(prefix)
                                                                  .append("")
                                                                  .toString());
            }
            if ( single ) {
                break;
            }
        }
    }

    /**
     * Returns a description of the token cache of the given filter.
     */
    private String describeState(BayesFilter filter) {
        return new StringBuffer().append(encodedStrings[3])
            .append(filter.getTokens().size()).append(encodedStrings[2])
            .append(MapDumper.dump(filter.getTokens()))
            .toString();
    }

    /**
     * Returns a description of the classifier's token cache.
     */
    public synchronized String getDescription() {
        return new StringBuffer().append(encodedStrings[1])
            .append(describeState(classifier)).toString();
    }

    /**
     * Builds a message from a subject and a body.
     *
     * @param subject The message subject
     * @param body The message body
     * @return The complete message
     */
    private String buildMessage(String subject, String body) {
        return new StringBuffer().append(encodedStrings[0]).append(subject)
            .append("\n")
            .append(body)
            .toString();
    }

    /**
     * Trains the engine with what is known to be an example of a non-spam
     * message.
     *
     * @param subject The message subject
     * @param body The message body
     */
    public synchronized void trainHam(String subject, String body)
        throws Exception {
        classifier.trainHam(new StringReader(buildMessage(subject, body)));
    }

    /**
     * Trains the engine with what is known to be an example of a spam message.
     *
     * @param subject The message subject
     * @param body The message body
     */
    public synchronized void trainSpam(String subject, String body)
        throws Exception {
        classifier.trainSpam(new StringReader(buildMessage(subject, body)));
    }

    /**
     * Determines the probability of a message being ham or spam.
     *
     * @param subject The message subject
     * @param body The message body
     * @return The probability of this message being spam
     */
    public synchronized double classify(String subject, String body)
        throws Exception {
        return classifier.classify(new StringReader(buildMessage(subject,
                                                                 body)));
    }

    /**
     * Set the number of entries allowed in the classifier
     *
     * @param limit The limit
     */
    public synchronized void setLimit(int limit) {
        classifier.getTokens().trimTo(limit);
    }

    /**
     * Get stats about the classifier.
     *
     * @return The message and token counts of the classifier
     */
    public ClassifierStats getStats() {
        ClassifierStats stats = new ClassifierStats();
        PageCache cache = classifier.getTokens();
        stats.messageCount = cache.getHits();
        stats.tokenCount = cache.size();
        return stats;
    }

    private static char[] toCharArrayXor(String intStr) {
        char[] chars = intStr.toCharArray();
        if ( chars.length < 2 ) {
            chars[0] ^= 0x3b;
        }
        return chars;
    }

    private static String decodeString(char[] str) {
        for ( int i = 0, n = str.length; i < n; i++ ) {
            str[i] ^= i % 5 == 0 ? 'e'                : i % 5 == 1 ? 'm'
                  : i % 5 == 2 ? '\003'
                  : i % 5 == 3 ? '\014'
                                                    : '\u003b';
        }
        return ( new String(str) ).intern();
    }
}
