/*
 * Runs a background thread that polls a spool folder for queued message files and relays each one
 * through JavaMail to a configured SMTP server, logging in with a username and password when one
 * is configured. init reads the poll interval, host, port and credentials from a configuration
 * section. It also builds the folder lookup, the polling thread and a DirectoryCopier between two
 * of those folders, and resolves the local host name. start must follow init, because it clears
 * one folder and starts both threads. Each file is parsed for a sender line and recipient lines
 * and sent as a MIME message; a failed file is renamed into a retry folder, or into a fallback
 * folder once its retry count reaches the retention limit.
 */
package com.welrelor.freedom.plugin;

import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.freedom.cache.StorageConfig;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.mail.DirectoryCopier;
import com.welrelor.mail.MailFile;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.CountingInputStream;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.util.Task;
import com.welrelor.util.TypedProperties;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * <p>
 * Title: Submission port
 * </p>
 * <p>
 * Description: Uses SMTP client model to send mail over network to existing
 * server.
 * </p>
 */

public class MailSpooler implements Runnable, StartableService, ConfigValidator {

    /**
     * Set only by destroy. run checks it at the top of each pass, and the interrupt in destroy
     * cuts a sleep short so the check is reached without waiting a full interval.
     */
    private boolean stopped = false;
    /**
     * Static so that wakeUp can reach the poller without an instance; each call to init replaces
     * it with a new, unstarted thread.
     */
    private static Thread thread; // polls the spool folder
    /**
     * Null until init runs, which getSMTPPath checks. Folder 0 is polled for outgoing files,
     * folder 1 takes retried files, folder 2 takes files given up on, and folder 3 is emptied by
     * start.
     */
    private static StorageConfig paths; // retrieves paths for specific folder types
    /**
     * Configured in seconds and scaled here, so a setting of 30 gives 30000.
     */
    private long pollIntervalMillis;
    private String smtpHost; // host of SMTP server
    private int smtpPort; // port of SMTP server
    /**
     * Put into every message session's properties; init fills it, and propertiesUpdated leaves it
     * unchanged.
     */
    private String localHost; // local host to identify self as
    ServerContext context;
    /**
     * Runs on its own daemon thread next to the poller; destroy stops it and drops the reference.
     */
    private DirectoryCopier sender;
    /**
     * Read only when a username is configured; when username is null it is never used.
     */
    private String password;
    private String username;
    /**
     * Fixed 64-byte buffer filled in call order by both LICENSEaddKey overloads, with
     * licenseKeyLength as the next write position; a write past byte 64 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] licenseKey = new byte[64];
    private static int licenseKeyLength;
    public static int debugFlag;

    /**
     * Handed to the Session when a username is set. It reads the outer username and password at
     * the moment JavaMail asks, so values changed by propertiesUpdated apply to later sends.
     */
    private class SmtpAuthenticator extends Authenticator {

        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        } // getPasswordAuthentication()

    } // class SmtpAuthenticator

    public String getServiceName() {
        return strings[17];
    }

    /**
     * Must run before start, wakeUp or getSMTPPath, since it creates the static thread and paths
     * they use. The thread is created here but started only by start. The minimum age for the
     * copier is read as an int and passed on without scaling, unlike the poll interval.
     */
    public void init(ServerContext _context) throws Exception {
        context = _context;
        TypedProperties properties = _context.getTypedProperties();
        TypedProperties section = properties.getSection(strings[5]);

        pollIntervalMillis = section.getLong(strings[8]) * 1000L;
        smtpHost = section.getString(strings[13]);
        smtpPort = section.getInt(strings[6]);
        // A null result means no login. The password is then left unread, and sendFile takes the
        // unauthenticated branch.
        username = section.getStringRequired(strings[9], false);
        if (username != null) {
            password = section.getProperty(strings[0]);
        }
        paths = new StorageConfig(properties, strings[5]);
        long minAgeMillis = section.getInt(strings[4]);
        // Daemon threads, so neither the poller nor the copier keeps the JVM alive on their own.
        thread = new Thread(this, strings[10]);
        thread.setDaemon(true);
        sender = new DirectoryCopier(paths.getDir(1), paths.getDir(0), minAgeMillis);
        sender.setDaemon(true);
        // Passes this instance to the context under the strings[11] and strings[12] names before
        // the local host name is resolved.
        _context.invokeWithArg(strings[11], strings[12], this);
        // Read from the top-level properties, not the section. If it is absent, the machine's host
        // name is used. If that lookup throws, a fixed name from strings[7] is used and a message
        // is logged.
        localHost = _context.getTypedProperties().getStringChecked(strings[1], false);
        if (localHost == null) {
            try {
                localHost = InetAddress.getLocalHost().getHostName();
            } catch (Throwable e) {
                _context.getErrorLogger().logMessageAt(152, strings[3]);
                localHost = strings[7];
            }
        }
        _context.getErrorLogger().logMessageAt(133, strings[2]);
    } // init(ServerContext)

    /**
     * Deletes every entry left in folder 3 (File.delete fails on a subfolder that is not empty, so
     * such a subfolder stays), then starts the poller and the copier; a second call throws
     * IllegalThreadStateException from Thread.start.
     */
    public void start() {
        File spooldir = new File(paths.getDir(3));

        if (spooldir.exists()) {
            /*
             * Delete any files left in this folder.
             */
            File[] spoolFiles = spooldir.listFiles();
            for (int i = 0; i < spoolFiles.length; i++) {
                spoolFiles[i].delete();
            } // for all spool files
        } // if spool directory exists

        thread.start();
        sender.start();
    } // start()

    /**
     * Stops the copier before flagging and interrupting the poller; a file already in sendFile is
     * handled to its end before the loop sees the flag.
     */
    public void destroy() throws Exception {
        sender.destroy();
        sender = null;
        stopped = true;
        thread.interrupt();
        context.getErrorLogger().logMessageAt(133, strings[14]);
    } // destroy()

    /**
     * Ends the poller's sleep early so folder 0 is scanned at once. It always returns true, and it
     * throws NullPointerException if init has never run, because thread is still null.
     */
    public static boolean wakeUp() throws Exception {
        if (thread.isAlive()) {
            thread.interrupt();
        }
        return true;
    } // wakeUp()

    /**
     * Each pass lists the plain files in folder 0 and sends them one by one in array order. After
     * a non-empty pass it loops again with no sleep, so files queued meanwhile go out at once; it
     * sleeps only when the listing is null or empty.
     */
    public void run() {
        while (!stopped) {
            try {
                File[] files = paths.ensureDir(0)
                        .listFiles(new FileFilter() {
                            public boolean accept(File pathname) {
                                return !pathname.isDirectory();
                            } // accept()
                        }
                ); // FileFilter()

                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        SpoolFileSender sender = new SpoolFileSender(files[i]);
                        sender.sendFile();
                        sender = null;
                    }
                    /*
                     * Loop immediately back after finishing sending or
                     * archive.
                     */
                    continue;
                } // if any files to process
                try {
                    // An interrupt from wakeUp or destroy only shortens this sleep; the loop then
                    // rescans or exits.
                    Thread.sleep(pollIntervalMillis);
                } catch (InterruptedException ie) {
                    /*
                     * Loop and resume checking for files to process.
                     */
                } // catch (InterruptedException ie)
            } catch (Throwable t) {
                /*
                 * Avoid any edge conditions that may bring this thread
                 * down.
                 */
                context.getErrorLogger().logErrorMessageAt(0, strings[15], t);
                // After any unexpected Throwable the loop waits a full interval before trying
                // again, so a fault that keeps recurring does not spin the CPU.
                try {
                    Thread.sleep(pollIntervalMillis);
                } catch (InterruptedException ie) {
                    ;
                } // catch (InterruptedException ie)
            }
        } // while not stopped
    } // run()

    /**
     * Gives the path of folder 0, where a file must be placed to be picked up by run; it throws
     * FreedomException until init has set paths.
     */
    public static String getSMTPPath() throws Exception {
        if (paths == null) {
            throw new FreedomException(strings[16]);
        }
        return paths.getDir(0);
    } // getSMTPPath()

    /**
     * A new instance is made for each spool file and used for a single sendFile call. Its strings
     * table is its own, separate from the outer one of the same name.
     */
    class SpoolFileSender {

        /**
         * Filled by sendFile from the recipient header lines, in file order.
         */
        Address[] recipients;
        private File file;
        private long timestamp;
        private String label;

        SpoolFileSender(File f) throws Exception {
            file = f;
        } // SpoolFileSender(File)

        /**
         * A first line without '@' must parse as a long; the number is discarded and the next line
         * becomes the sender, so "42" followed by a sender line is accepted. Lines starting with
         * strings[20] are recipients, taken from character 8 on with one surrounding pair of angle
         * brackets removed. Any error, including an empty file (null line), a short recipient line
         * or a non-numeric first line, lands in the catch below.
         */
        void sendFile() {
            Transport trussport = null;
            InputStream inputStream = null;
            CountingInputStream countingStream = null;
            MailFile messageFile = null;

            try {
                Log.logLevel(152, strings[19] +
                        file
                        .getAbsolutePath() + strings[29]);
                inputStream = new FileInputStream(file);
                countingStream = new CountingInputStream(inputStream);
                DataInputStream candygram = new DataInputStream(countingStream);
                // parse header
                String leta = candygram.readLine();
                if (leta.indexOf('@') == -1) {
                    Long.parseLong(leta);
                    leta = candygram.readLine();
                }

                String doc = candygram.readLine();
                ArrayList addresses = new ArrayList(1);
                while (doc.startsWith(strings[20])) {
                    String address = doc.substring(8, doc.length());
                    // strip the <> around the address
                    if (address.charAt(0) == '<') {
                        address = address.substring(1, address.length() - 1);
                    }
                    InternetAddress mailAddress = new InternetAddress(address);
                    addresses.add(mailAddress);
                    doc = candygram.readLine();
                }
                // The loop ends at the first line without the recipient prefix; that line has
                // already been read and so counts toward the header size taken below.
                recipients = (Address[]) addresses.toArray(new Address[addresses.size()]);
                Properties props = new Properties();

                props.put(strings[22], strings[30]);
                props.put(strings[24], strings[32]);
                props.put(strings[25], localHost);
                props.put(strings[23], leta);
                // With a username, two properties are set to strings[18]; without one, only
                // strings[27] is set, to strings[30].
                if (username != null) {
                    props.put(strings[15], strings[18]);
                    props.put(strings[27], strings[18]);
                } else {
                    props.put(strings[27], strings[30]);
                } //username!=null

                //sendmessage
                Session ssn;
                if (username != null) {
                    Authenticator authenticator = new SmtpAuthenticator();
                    ssn = Session.getInstance(props, authenticator);
                } else {
                    ssn = Session.getInstance(props, null);
                }

                // With a username, the transport named by strings[31] is opened with explicit
                // host, port and credentials; without one, the target is built from strings[21],
                // host and port as a URLName and opened with no arguments.
                if (username != null) {
                    trussport = ssn.getTransport(strings[31]);
                    trussport.connect(smtpHost, smtpPort, username, password);
                } else {
                    URLName url = new URLName(strings[21] + smtpHost + "" + smtpPort);
                    trussport = ssn.getTransport(url);
                    trussport.connect();
                }

                // Counts the bytes consumed by the header reads. The header streams are then
                // closed before MailFile opens the file again by path, with that count, as the
                // source the MimeMessage is parsed from.
                long size = countingStream.getBytesRead();
                countingStream.close();
                inputStream.close();
                MimeMessage message = null;
                messageFile = new MailFile(file.getAbsolutePath(), size);
                message = new MimeMessage(ssn, messageFile);
                trussport.sendMessage(message, recipients);

                // Clearing trussport after closing stops the catch block from closing it a second
                // time if a later step throws; a close failure is only logged, since the message
                // has already gone.
                if (trussport != null) {
                    try {
                        trussport.close();
                        trussport = null;
                    } catch (MessagingException ignore) {
                        context.getErrorLogger().logErrorAt(0, ignore);
                    } // catch (MessagingException ignore)
                }

                // log delivery
                messageFile.release();
                Log.logLevel(152, strings[28]);

                // remove sent file
                if (!FileUtils.deleteWithRetry(file)) {
                    context.getErrorLogger().logMessageAt(0, strings[33] + this.file.getAbsolutePath());
                }
            }
            // Log delivery failure and attempt to move queued file to
            // another subfolder.
            catch (Throwable e) {
                // An authentication failure gets a message built with host and port. Any other
                // error uses its message, or its class name when the message is null or empty, so
                // a bare NullPointerException gives "java.lang.NullPointerException".
                String reason;
                if (e instanceof AuthenticationFailedException) {
                    reason = strings[16] + smtpHost + ':' + smtpPort + strings[26];
                } else {
                    reason = StringUtils.nullToEmpty(e.getMessage());
                    if (reason.length() == 0) {
                        reason = e.getClass().getName();
                    }
                }
                context.getErrorLogger().logErrorMessageAt(151, file.getAbsolutePath() + strings[17] + smtpHost + ':' + smtpPort + " " + reason, e);

                // The transport is still set here only when it was opened and then failed, for
                // example inside sendMessage.
                if (trussport != null) {
                    try {
                        trussport.close();
                    } catch (MessagingException ignore) {
                        context.getErrorLogger().logErrorAt(0, ignore);
                    } // catch (MessagingException ignore)
                }

                // release queue file handles
                if (countingStream != null) {
                    try {
                        countingStream.close();
                    } catch (Exception ignore) {
                        ;
                    } // catch (Exception ignore)
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignore) {
                        ;
                    } // catch (Exception ignore)
                }
                if (messageFile != null) {
                    try {
                        messageFile.release();
                    } catch (Exception ignore) {
                        ;
                    }
                }

                // Archive the spool file.
                if (archiveFile(reason)) {
                    try {
                        file.delete();
                    } catch (Exception ignore) {
                        ;
                    } // catch (Exception ignore)
                }
            }
            // Release the queue file handle to allow re-delivery / archiving.
            finally {
                // Runs on every path; on the paths above the stream is already closed and this
                // second close does nothing.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignore) {
                        ;
                    } // catch (Exception ignore)
                }
            }
        } // sendFile()

        /**
         * Builds an error notice from the spool file header and the first
         * lines of its content and delivers it to the sender.
         */
        private void queueErrorNotice(String originalMessage, boolean sequential) {
            // Opens the spool file again from its start, separately from sendFile's streams, which
            // are closed by the time this runs.
            FileReader fileInputStream = null;
            try {
                fileInputStream = new FileReader(file);
                BufferedReader candygram = new BufferedReader(fileInputStream);

                // parse header so we can return content to user
                long userKey = 0L;
                // Same header rule as sendFile, but here the numeric first line is kept as the
                // user key; with no numeric line the key stays 0 and the account is looked up by
                // the text before the first '@' in the default domain.
                String leta = candygram.readLine();
                if (leta.indexOf('@') == -1) {
                    userKey = Long.parseLong(leta);
                    leta = candygram.readLine();
                }
                String recipient = leta;
                int atIndex = recipient.indexOf('@');
                String user = atIndex == -1 ? recipient : recipient.substring(0, atIndex);

                final MailDatum letter = new MailDatum();
                letter.from = strings[6];
                letter.object = strings[9];
                // The notice goes to the spool file's sender line, which makes it a bounce back to
                // the sender.
                letter.to = leta;

                // Return message body back to user.
                StringBuffer entry = new StringBuffer(strings[7]);
                entry.append(strings[2]);
                // archiveFile passes true on the first failure, before a retry; archiveToFallback
                // passes false when the file is given up on.
                if (sequential) {
                    entry.append(strings[3]);
                } else {
                    entry.append(strings[4]);
                }
                entry.append(strings[0]);
                entry.append(originalMessage);
                entry.append(strings[5]);

                // Copies up to 20 further lines, which start with any recipient lines, each ending
                // in "\n"; a read error stops the copy without failing the notice.
                for (int i = 0; i < 20; i++) {
                    try {
                        String line = candygram.readLine();
                        if (line == null) {
                            break;
                        }
                        entry.append(line);
                        entry.append("\n");
                    } catch (IOException ignore) {
                        break; // abort if error or end of stream reached
                    }
                }
                letter.message = entry.toString();
                letter.date = System.currentTimeMillis();

                // Deliver right away in state 0, otherwise hand the
                // delivery over as a task.
                final long capturedUserKey = userKey;
                final String username = user;
                int state = context.getState();
                // In state 0 the notice is delivered on this thread: the context is moved to state
                // 2, the account found, the notice handed over and services restarted; if any step
                // throws, the error is logged and the context is shut down. In any other state the
                // same lookup and hand-off run later as a Task passed to resumeTask.
                if (state == 0) {
                    try {
                        context.setState(2);
                        UserAccount capturedUserAccount;
                        if (userKey == 0L) {
                            capturedUserAccount = context.getSettings().findUserByName(user, Domain.getDefaultDomainId());
                        } else {
                            capturedUserAccount = context.getSettings().findUserClassById(userKey);
                        }

                        context.invokeWithThreeArgs(strings[1], strings[10], capturedUserAccount.getUserKey(), letter, strings[8]);
                        context.restartServices();
                    } catch (Throwable t) {
                        context.getErrorLogger().logErrorAt(0, t);
                        context.shutdown();
                    } // catch (Throwable t)
                } else {
                    context.resumeTask(2, new Task() {
                        // Its own name table with its own index order, separate from both
                        // enclosing tables.
                        private static String[] strings = {
                                decrypt(toChars("")), decrypt(toChars("")),
                                decrypt(toChars(""))
                        };

                        public void execute() throws Exception {
                            UserAccount capturedUserAccount;
                            if (capturedUserKey == 0L) {
                                capturedUserAccount = context.getSettings().findUserByName(username, Domain.getDefaultDomainId());
                            } else {
                                capturedUserAccount = context.getSettings().findUserClassById(capturedUserKey);
                            }
                            context.invokeWithThreeArgs(strings[2], strings[1], capturedUserAccount.getUserKey(), letter, strings[0]);
                        } // execute()

                        // A one-character input has that character XORed with 2 before decrypt
                        // runs.
                        private static char[] toChars(String s) {
                            char[] chars = s.toCharArray();
                            if (chars.length < 2) {
                                chars[0] ^= 2;
                            }
                            return chars;
                        }

                        // XORs each character in place with a value picked by its index modulo 5,
                        // so positions 0 and 5 use the same value. The result is interned.
                        private static String decrypt(char[] in) {
                            for (int i = 0, n = in.length; i < n; i++) {
                                int xor;
                                switch (i % 5) {
                                    case 0:
                                        xor = 99;
                                        break;
                                    case 1:
                                        xor = 96;
                                        break;
                                    case 2:
                                        xor = 35;
                                        break;
                                    case 3:
                                        xor = 96;
                                        break;
                                    default:
                                        xor = 2;
                                }
                                in[i] ^= xor;
                            }
                            return new String(in).intern();
                        }
                    }, false);
                }
            } catch (Throwable ignore) {
                // Any failure is only logged, so the notice is skipped without affecting the
                // archiving that called this.
                AbstractLogger.getInstance().logErrorAt(0, ignore);
            } // catch (Throwable ignore)
            finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ioe) {
                        AbstractLogger.getInstance().logErrorAt(0, ioe);
                    } // catch (IOException ioe)
                }
            }
        } // queueErrorNotice(String, boolean)

        /**
         * Moves the spool file to the retry folder, or to the fallback
         * folder once the retries are used up.
         * @param reason the text reason message recorded in the transaction
         * log.
         * @return true if the file should be deleted
         */
        private boolean archiveFile(String reason) {
            // A name with the strings[12] prefix carries its count from index 5 up to the first
            // '.'. With that '.' at index 6, the single character at index 5 is the count, and the
            // text after the dot is kept as the name. A non-numeric count throws
            // NumberFormatException out of sendFile, and run logs it.
            int retries = 0;
            String fName = file.getName();
            // check if this is already an archived file
            if (fName.startsWith(strings[12])) {
                int extPos = fName.indexOf('.');
                if (extPos < 6) {
                    retries = 0;
                } else {
                    String sRetries = fName.substring(5, extPos);
                    retries = Integer.parseInt(sRetries);
                    fName = fName.substring(extPos + 1);
                }
            }

            // On the first failure (count 0), when retention is above 0 and both flags are true or
            // missing, a notice is sent and the file is still shelved. With retention 0, a count
            // of 0 already meets the limit and goes straight to the fallback folder. Counts
            // between 0 and the limit are shelved with no notice.
            if (retries == 0 && paths.getRetention() > 0 && context.getTypedProperties().isTrueOrDefault(strings[13], true) && context.getTypedProperties().isTrueOrDefault(strings[14], true)) {
                // Queue an error notice on the first failure.
                queueErrorNotice(reason, true);
            } else if (retries >= paths.getRetention()) {
                return archiveToFallback(reason);
            }

            // Attempt to shelve the spool file for another try.
            File shelf = new File(paths.getDir(1));
            if (!shelf.exists()) {
                if (!shelf.mkdirs()) {
                    return archiveToFallback(reason);
                }
            }
            // The stored count is one more than the parsed one, so a file at count 2 is shelved
            // with 3 in its name.
            File shelvedFile = new File(
                    paths.getDir(1) + strings[11] + ++retries + "" + fName);
            try {
                // A successful rename returns false, so sendFile does not delete the moved file.
                FileUtils.renameOrThrow(file, shelvedFile);
                return false;
            } catch (Exception e) {
                AbstractLogger.getInstance().logErrorAt(0, e);
                return archiveToFallback(reason);
            }
        } // archiveFile(String reason)

        /**
         * Shelves a file in the fallback folder, potentially never to be
         * delivered.
         *
         * @param reason the error reason
         * @return true if the file should be deleted
         */
        private boolean archiveToFallback(String reason) {
            // If the fallback folder cannot be created, true is returned with no notice and
            // sendFile deletes the spool file.
            File shelf = new File(paths.getDir(2));
            if (!shelf.exists()) {
                if (!shelf.mkdirs()) {
                    return true;
                }
            }

            // queue an error notice if authorized
            if (context.getTypedProperties().isTrueOrDefault(strings[13], true)) {
                queueErrorNotice(reason, false);
            }

            // move the file out of the way so we don't attempt
            // to send it again
            File shelvedFile = new File(paths.getDir(2) + "" + file.getName());
            try {
                FileUtils.renameOrThrow(file, shelvedFile);
                return false;
            } catch (Exception e) {
                // A failed rename returns true, so the file is deleted rather than resent.
                AbstractLogger.getInstance().logErrorAt(0, e);
                return true;
            }
        } // archiveToFallback(String reason)

        /**
         * Built once when SpoolFileSender is first used; each entry passes through toChars and
         * then decrypt.
         */
        private static String[] strings = {
                decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars(""))
        };

        /**
         * A one-character input has that character XORed with 0x1f before decrypt.
         */
        private static char[] toChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x1f;
            }
            return chars;
        }

        /**
         * XORs each character in place with a value picked by its index modulo 5. The result is
         * interned, so equal entries share one String.
         */
        private static String decrypt(char[] in) {
            for (int i = 0, n = in.length; i < n; i++) {
                int xor;
                switch (i % 5) {
                    case 0:
                        xor = 61;
                        break;
                    case 1:
                        xor = 54;
                        break;
                    case 2:
                        xor = 119;
                        break;
                    case 3:
                        xor = 87;
                        break;
                    default:
                        xor = 31;
                }
                in[i] ^= xor;
            }
            return new String(in).intern();
        }

    } // class SpoolFileSender

    /**
     * Stores the low byte of each character, so a char 0x141 stores 0x41; one key adds as many
     * bytes as it has characters.
     */
    public static void LICENSEaddKey(String key) {
        for (int i = 0; i < key.length(); i++) {
            licenseKey[licenseKeyLength++] = (byte) key.charAt(i);
        }
    }

    /**
     * Squares in long arithmetic so that no int overflows, even for Integer.MIN_VALUE. Key 300
     * gives 90000, which is 0x15F90, and stores 0x90, 0x5F, 0x01 and five zero bytes.
     */
    public static void LICENSEaddKey(int key) {
        long k = (long) key;
        long squared = k * k;
        // append the eight bytes of the square, lowest first
        for (int i = 0; i < 8; i++) {
            licenseKey[licenseKeyLength++] = (byte) ((squared >> (i * 8)) & 0xFFL);
        }
    }

    /**
     * Returns the field itself, all 64 bytes, whether or not every byte has been written, so
     * changes by the caller affect later reads.
     */
    public static byte[] LICENSEgetSecretKey() {
        return licenseKey;
    }

    public void validate(TypedProperties p) throws Exception {
    }

    /**
     * Re-reads the poll interval, host, port and credentials from the same section as init.
     * Folders, threads, copier, minimum age and local host stay as they were. Each send builds a
     * fresh Session, so the new values apply from the next file.
     */
    public void propertiesUpdated() throws Exception {
        TypedProperties props = context.getTypedProperties().getSection(strings[5]);
        pollIntervalMillis = props.getLong(strings[8]) * 1000L;
        smtpHost = props.getString(strings[13]);
        smtpPort = props.getInt(strings[6]);
        username = props.getStringRequired(strings[9], false);
        if (username != null) {
            password = props.getProperty(strings[0]);
        }
    }

    /**
     * Built once at class load for the outer class; each entry passes through toChars and then
     * decrypt.
     */
    private static String[] strings = {
            decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars(""))
    };

    /**
     * A one-character input has that character XORed with 15 before decrypt.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 15;
        }
        return chars;
    }
    /**
     * Same scheme as the inner classes' decrypt with a different five-value pattern; the result is
     * interned.
     */
    private static String decrypt(char[] in) {
        for (int i = 0, n = in.length; i < n; i++) {
            int xor;
            switch (i % 5) {
                case 0:
                    xor = 97;
                    break;
                case 1:
                    xor = 122;
                    break;
                case 2:
                    xor = 7;
                    break;
                case 3:
                    xor = 30;
                    break;
                default:
                    xor = 15;
            }
            in[i] ^= xor;
        }
        return new String(in).intern();
    }

}
