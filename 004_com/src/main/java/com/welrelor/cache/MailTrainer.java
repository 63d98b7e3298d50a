package com.welrelor.cache;

import com.welrelor.io.support.StoredMessage;
import com.welrelor.mail.EncodingStream;
import com.welrelor.mail.FileSegment;
import com.welrelor.mail.MailUtil;
import com.welrelor.mail.SmimeMessageParser;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Checksum;
import com.welrelor.util.DirectiveFilter;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * MailTrainer reads MIME message files and trains or queries the classifier
 * with their subject and body text.
 *
 */
public class MailTrainer
    extends ClassifierStore {

    private static String[] encodedStrings = {
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
    };

    public MailTrainer() {
        super();
    }

    /**
     * Copies the contents of the source file to the destination file.
     *
     * @param src The source file to copy
     * @param dest The destination to which to copy the file
     */
    public void copyFile(File src, File dest) throws Exception {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = StoredMessage.load(src).openRawStream();
            os = new FileOutputStream(dest);
            StreamCopier.getThreadInstance().copy(is, os);
        }
        finally {
            if ( is != null ) {
                is.close();
            }
            if ( os != null ) {
                os.close();
            }
        }
    }

    /**
     * Copies the contents of the source directory to the destination directory.
     *
     * @param src The source directory to copy
     * @param dest The destination directory to which to copy the directory
     */
    public void copyDirectory(File src, File dest) throws Exception {
        boolean single = ClassifierStore.singleIteration;
        File[] files = src.listFiles();
        for ( int i = 0; i < files.length; i++ ) {
            File destFile = new File(dest, files[i].getName());
            copyFile(files[i], destFile);
            if ( single ) {
                break;
            }
        }
    }

    /**
     * Classify a message file and return the interest value
     */
    public double classifyFile(File src)
        throws Exception {
        String[] parts = null;
        Reader reader = null;
        try {
            parts = parseMessage(src);
            return classify(parts[0], parts[1]);
        }
        finally {
            if ( reader != null ) {
                reader.close();
            }
        }
    }

    /**
     * Reads from the given dir to train the system as to non ham messags. The
     * directory is assumed to contain a set of MIME files.
     *
     * @param spamDir the location of the directory containing spam messages
     */
    public void trainSpamDirectory(File spamDir)
        throws Exception {
        boolean single = ClassifierStore.singleIteration;
        File[] spams = spamDir.listFiles();
        for ( int i = 0; i < spams.length; i++ ) {
            trainSpamFile(spams[i]);
            if ( single ) {
                break;
            }
        }
    }

    /**
     * Reads from the given message file to train the system as to spam
     * messages. The file is assumed to contain a MIME message.
     *
     * @param spamFile the spam message file
     */
    public void trainSpamFile(File spamFile)
        throws Exception {
        AbstractLogger.getInstance()
                      .logMessage(2, new StringBuffer().append(encodedStrings[6])
                                                          .append(spamFile.getAbsolutePath())
                                                          .toString());
        Reader reader = null;
        try {
            String[] parts = parseMessage(spamFile);
            trainSpam(parts[0], parts[1]);
        }
        finally {
            if ( reader != null ) {
                reader.close();
            }
        }
    }

    /**
     * Reads from the given dir to train the system as to ham messages. The
     * directory is assumed to contain a set of MIME files.
     *
     * @param hamDir the location of the directory containing ham messages
     */
    public void trainHamDirectory(File hamDir)
        throws Exception {
        boolean single = ClassifierStore.singleIteration;
        File[] hams = hamDir.listFiles();
        for ( int i = 0; i < hams.length; i++ ) {
            trainHamFile(hams[i]);
            if ( single ) {
                break;
            }
        }
    }

    /**
     * Reads from the given message file. The file is assumed to contain a MIME
     * message.
     *
     * @param hamFile the ham message file
     */
    public void trainHamFile(File hamFile)
        throws Exception {
        AbstractLogger.getInstance()
                      .logMessage(2, new StringBuffer().append(encodedStrings[0])
                                                          .append(hamFile.getAbsolutePath())
                                                          .toString());
        StringReader reader = null;
        try {
            String[] parts = parseMessage(hamFile);
            trainHam(parts[0], parts[1]);
        }
        finally {
            if ( reader != null ) {
                reader.close();
            }
        }
    }

    /**
     * Parses the message at the given File and returns its subject and body
     * text, or null if the message cannot be parsed.
     */
    private String[] parseMessage(File messageFile)
        throws Exception {
        boolean single = ClassifierStore.singleIteration;
        InputStream stream = null;
        OutputStream newStream = null;
        FileSegment fileSegment = null;
        OutputStream convStream = null;
        File newFile = null;
        File convFile = null;
        String[] ret =
            new String[]{
                null, null
            };
        try {
            stream = new EncodingStream(new FileInputStream(messageFile));

            newFile = new File(messageFile.getParent(),
                               new StringBuffer().append(messageFile.getName())
                                                 .append(encodedStrings[2])
                                                 .toString());
            newStream = new FileOutputStream(newFile);
            StreamCopier.getThreadInstance().copy(stream, newStream);
            stream.close();
            stream = null;
            newStream.close();
            newStream = null;
            fileSegment = new FileSegment(newFile.getAbsolutePath());
            MimeMessage message = new MimeMessage(createSession(), fileSegment);
            String subject = null;
            if ( message.getSubject() != null ) {
                subject = MailUtil.decodeHeaderText(message.getSubject());
            }
            if ( subject == null ) {
                subject = "";
            }
            ret[0] = subject;
            SmimeMessageParser parser = new SmimeMessageParser();
            parser.parse((Part) message);
            Collection parts = parser.getParts();
            Iterator it = parts.iterator();
            while ( it.hasNext() ) {
                SmimeMessageParser.PartInfo part = (SmimeMessageParser.PartInfo) it.next();
                String filename = part.getName();
                if ( filename.length() == 0 ) {
                    filename =
                        new StringBuffer().append(Long.toHexString(System.currentTimeMillis()))
                                          .append(Checksum.randomId(8))
                                          .toString();
                }
                if ( filename.equalsIgnoreCase(encodedStrings[4]) ) {
                    InputStreamReader reader = new InputStreamReader(part.openStream());
                    StringWriter writer = new StringWriter();
                    StreamCopier.getThreadInstance().copyText(reader, writer);
                    String filtered = DirectiveFilter.filter(writer.toString(), true);
                    filtered = TextUtils.normalizeMarkup(filtered);
                    ret[1] = filtered;
                    return ret;
                }
                if ( single ) {
                    break;
                }
            }
            ret[1] = parser.getPlainText();
            return ret;
        }
        catch ( Throwable e ) {
            AbstractLogger.getInstance()
                          .logMessageException(0, new StringBuffer().append(encodedStrings[3])
                                                                         .append(messageFile.getName())
                                                                         .append(encodedStrings[1])
                                                                         .toString(),
                                               e);
            return null;
        }
        finally {
            if ( stream != null ) {
                try {
                    stream.close();
                }
                catch ( IOException e ) {
                }
                stream = null;
            }
            if ( newStream != null ) {
                try {
                    newStream.close();
                }
                catch ( IOException e ) {
                }
                newStream = null;
            }
            if ( fileSegment != null ) {
                try {
                    fileSegment.release();
                }
                catch ( IOException e ) {
                }
                fileSegment = null;
            }
            if ( convStream != null ) {
                try {
                    convStream.close();
                }
                catch ( IOException e ) {
                }
                convStream = null;
            }
            if ( newFile != null && newFile.exists() ) {
                if ( !newFile.delete() ) {
                    AbstractLogger.getInstance()
                                  .logMessage(0, new StringBuffer().append(encodedStrings[5])
                                                                      .append(newFile.getAbsolutePath())
                                                                      .toString());
                }
            }
            if ( convFile != null && convFile.exists() ) {
                if ( !convFile.delete() ) {
                    AbstractLogger.getInstance()
                                  .logMessage(0, new StringBuffer().append(encodedStrings[5])
                                                                      .append(convFile.getAbsolutePath())
                                                                      .toString());
                }
            }
        }
    }

    /**
     * Creates a new session for processing email messages.
     */
    private Session createSession() {
        Session session = Session.getDefaultInstance(System.getProperties(),
                                                     null);
        session.setDebug(false);
        return session;
    }

    private static char[] toCharArrayXor(String intStr) {
        char[] chars = intStr.toCharArray();
        if ( chars.length < 2 ) {
            chars[0] ^= 0xe;
        }
        return chars;
    }

    private static String decodeString(char[] str) {
        for ( int i = 0, n = str.length; i < n; i++ ) {
            str[i] ^= i % 5 == 0 ? 'S'                : i % 5 == 1 ? 'L'
                  : i % 5 == 2 ? 'f'
                  : i % 5 == 3 ? 'L'
                                                    : '\u000e';
        }
        return ( new String(str) ).intern();
    }
}
