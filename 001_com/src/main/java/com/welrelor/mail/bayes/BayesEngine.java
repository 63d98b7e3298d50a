/*
 * Wraps one BayesianFilter model behind synchronized methods that train, classify, trim, reset and
 * persist it. Text passed in is turned into a 'Subject: ' header line plus the body, and the model
 * reads it through a StringReader. Persistence uses a zip file with three entries whose names
 * start with the prefix 'main'. The 'data' entry holds a version int and the spam and ham message
 * counts, while 'spam' and 'ham' hold TokenDatabase dumps. load replaces the model's word maps and
 * counts from whichever of these entries it finds, then recomputes the probabilities.
 */
package com.welrelor.mail.bayes;

import com.welrelor.util.LeveledLogger;
import com.welrelor.util.MapDumper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class BayesEngine {

    /**
     * Copies the current counts into a new EngineStats. The token counts are the sizes of the two
     * word maps.
     */
    public EngineStats getStats() {
        EngineStats stats = new EngineStats();

        stats.spamMessages = model.getSpamMessageCount();
        stats.hamMessages = model.getHamMessageCount();
        stats.spamTokens = model.getSpamWords().size();
        stats.hamTokens = model.getHamWords().size();

        return stats;
    }

    /**
     * Removes the oldest entries from the vocabulary.
     * The new size is split between ham and spam tokens
     * by their current proportion, and the ham / spam
     * message counts are scaled by the same ratios.
     */
    public synchronized void trim( int newSize ) {
        // The casts require the model's word maps to be TokenDatabase instances, which is what
        // load installs.
        TokenDatabase hamWords = (TokenDatabase)model.getHamWords();
        TokenDatabase spamWords = (TokenDatabase)model.getSpamWords();

        // shares of ham and spam tokens in the whole vocabulary
        double hamRatio = (double)hamWords.size() / ((double)hamWords.size() + spamWords.size());
        // When both maps are empty the ratio is 0/0, which gives NaN. The int casts below turn NaN
        // into 0, so both message counts become 0.
        double spamRatio = (double)1 - hamRatio;

        // new sizes for ham and spam token databases
        double newHamSize = hamRatio * newSize;
        // Example: 300 ham and 100 spam tokens with newSize 200 give hamRatio 0.75, so 150 ham
        // tokens and 50 spam tokens are kept.
        double newSpamSize = spamRatio * newSize;

        // The casts round down, so the two sizes can sum to one less than newSize. For example,
        // 0.5 * 201 becomes 100 on each side.
        hamWords.trimTo( (int)newHamSize );
        spamWords.trimTo( (int)newSpamSize );

        // scale ham and spam message counts by the token ratios
        int oldHamCount = model.getHamMessageCount();
        int oldSpamCount = model.getSpamMessageCount();

        // Continuing the example, 40 ham and 20 spam messages become 30 and 5. Each count is
        // scaled by its token share, not by the fraction of tokens removed.
        double newHamCount = (double)oldHamCount * hamRatio;
        double newSpamCount = (double)oldSpamCount * spamRatio;

        model.setHamMessageCount( (int)newHamCount );
        model.setSpamMessageCount( (int)newSpamCount );
    }

    public synchronized double classify(String subject, String message) throws Exception {
        // Returns whatever the model computes for the combined subject-and-body text.
        return model.classify( new StringReader( buildMessage(subject, message) ) );
    }

    public synchronized void train(String subject, String message) throws Exception {
        // The text is handed to the model as spam.
        model.trainSpam( new StringReader(buildMessage( subject, message) ) );
    }

    public synchronized void untrain(String subject, String message) throws Exception {
        // The text is handed to the model as ham.
        model.trainHam( new StringReader(buildMessage( subject, message) ) );
    }

    private String buildMessage(String subject, String body) {
        // Example: subject 'Hi' and body 'x' give 'Subject: Hi\nx'. A null subject becomes the
        // text 'null' through string concatenation.
        return "Subject: " + subject + "\n" + body;
    }

    public synchronized String describe() {
        return "Main Engine " + describeModel( model );
    }

    private String describeModel( BayesianFilter model ) {
        StringBuffer status = new StringBuffer();
        // Output starts with '(spam,ham)' and a newline, followed by the spam map dump and then
        // the ham map dump.
        status.append( "(" ).append( model.getSpamMessageCount() ).append( "," );
        status.append( model.getHamMessageCount() ).append( ")\n" );
        status.append( MapDumper.dump( model.getSpamWords()));
        status.append( MapDumper.dump( model.getHamWords()));
        return status.toString();
    }

    /**
     * Entries are matched by exact name, so with prefix 'main' they are 'maindata', 'mainspam' and
     * 'mainham'. Other entries are ignored, and a missing entry leaves that part of the model as
     * it was.
     */
    private void readZipEntries( BayesianFilter model, ZipFile file, String prefix ) throws Exception {
        Enumeration entries = file.entries();

        while (entries.hasMoreElements()) {

            ZipEntry entry = (ZipEntry)entries.nextElement();
            InputStream input = file.getInputStream(entry);
            TokenDatabase list = null;

            if (entry.getName().equals( prefix + "data" )) {
                readCounts( model, input );
            } else if (entry.getName().equals( prefix + "spam" )) {
                list = new TokenDatabase();
                list.load( input );
                model.setSpamWords( list );
            } else if (entry.getName().equals( prefix + "ham" )) {
                list = new TokenDatabase();
                list.load( input );
                model.setHamWords( list );
            }

            if (list != null) {
                LeveledLogger.getInstance().log(2, "Read " + list.size() + " " + entry.getName() + " tokens (" + prefix + ")");
            }
        }
    }

    /**
     * Clears the probabilities and both word maps but leaves the message counts untouched.
     */
    public synchronized void reset() {
        LeveledLogger.getInstance().log(2, "Shutting down Bayes engine");
        model.getProbabilities().clear();
        model.getHamWords().clear();
        model.getSpamWords().clear();
        LeveledLogger.getInstance().log(2, "Bayes engine shut down");
    }

    public synchronized void compact() {
        model.recomputeProbabilities();
    }

    public synchronized void load(File file)
        throws Exception
    {
        // If reading throws, the zip is still closed. However, the model may already hold maps
        // read before the failure, and its probabilities are not recomputed.
        ZipFile zipfile = new ZipFile(file);

        try {
            readZipEntries( model, zipfile, "main" );
        } finally {
            zipfile.close();
        }

        model.recomputeProbabilities();
    }

    /**
     * The entries are written in the order data, spam, ham. Reading matches them by name, so it
     * does not depend on this order.
     */
    private void writeZipEntries( BayesianFilter model, ZipOutputStream zipfile, String prefix ) throws Exception {

        // counters for total number of spam and ham messages
        zipfile.putNextEntry( new ZipEntry( prefix + "data" ) );
        writeCounts( model, zipfile );
        zipfile.closeEntry();

        // Spam token database
        TokenDatabase spamWords = (TokenDatabase)model.getSpamWords();

        LeveledLogger.getInstance().log(2, "Writing " + spamWords.size() + " spam tokens" );

        zipfile.putNextEntry( new ZipEntry( prefix + "spam"));
        // TokenDatabase.save only flushes its own wrappers, which leaves zipfile open for
        // closeEntry and the next entry.
        spamWords.save( zipfile );
        zipfile.closeEntry();

        // Ham token database
        TokenDatabase hamWords = (TokenDatabase)model.getHamWords();

        LeveledLogger.getInstance().log(2, "Writing " + hamWords.size() + " ham tokens" );

        zipfile.putNextEntry( new ZipEntry( prefix + "ham"));
        hamWords.save( zipfile );
        zipfile.closeEntry();
    }


    public synchronized void save(File file)
        throws Exception
    {
        // Closing the ZipOutputStream finishes the archive. Without it the file would be
        // unreadable as a zip.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        writeZipEntries( model, out, "main" );

        out.close();
    }


    private void readCounts( BayesianFilter model, InputStream source ) throws Exception {
        DataInputStream reader = new DataInputStream( source );

        // Reads the same three ints in the same order that writeCounts writes them. Any version
        // other than VERSION aborts the load.
        int version = reader.readInt();
        if (version != VERSION) {
            throw new Exception( "Wrong version for the adb file: " + version );
        }

        model.setSpamMessageCount( reader.readInt() );
        model.setHamMessageCount( reader.readInt() );
        LeveledLogger.getInstance().log(2, "Read message counts: " + model.getSpamMessageCount() + " , " + model.getHamMessageCount() );
    }

    private void writeCounts( BayesianFilter model, OutputStream out ) throws Exception {
        DataOutputStream writer = new DataOutputStream( out );

        LeveledLogger.getInstance().log(2, "Writing message counts: " + model.getSpamMessageCount() + " , " + model.getHamMessageCount() );

        // Each value is a 4-byte big-endian int. The stream is flushed but not closed, so the zip
        // entry stays open for closeEntry.
        writer.writeInt( VERSION );
        writer.writeInt( model.getSpamMessageCount() );
        writer.writeInt( model.getHamMessageCount() );
        writer.flush();
    }


    /**
     * The single filter that every engine method reads or changes.
     */
    protected BayesianFilter model = new BayesianFilter();
    private static final int VERSION = 1;
}
