/*
 * Delivers one spooled mail message, with all of the work done inside the constructor, so creating
 * an instance performs a complete delivery attempt. The constructor reads the queue entry and
 * builds a JavaMail session, then calls deliverToRecipients. That method either pipes the message
 * into a local command through deliverLocal, or resolves target hosts (directory, per-domain
 * routes, a configured SMTP relay, or DNS via resolveRecipients) and tries each host's addresses
 * over SMTP until one accepts. On failure, isTemporaryFailure and the queue sequence number decide
 * between handleSendError, which requeues and warns once, and notifyFailure, which sends the final
 * bounce. Both build their report in sendErrorReport and store it back into the queue.
 */
package com.welrelor.mail.delivery;

import com.welrelor.cluster.DirectoryConfig;
import com.welrelor.cluster.DirectoryEntry;
import com.welrelor.io.support.MailAddress;
import com.welrelor.io.support.MailHeaderException;
import com.welrelor.io.support.MessageHeader;
import com.welrelor.io.support.StoredMessage;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LogFacade;
import com.welrelor.util.LogWriter;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamPump;
import com.welrelor.util.TextUtils;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.WriterOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

class MailDelivery {
    /**
     * Obtained from AbstractLogger only after the session is built, so methods called from the
     * constructor can rely on it being set.
     */
    private AbstractLogger log;
    /**
     * Queue entry for the spool file; its raw stream is reopened for each send attempt, each local
     * pipe and each error report.
     */
    private StoredMessage message;
    /**
     * Header of the stored message; its recipient collection is edited in place when a partial
     * SendFailedException reports addresses that were already accepted.
     */
    private MessageHeader envelope;
    /**
     * Session shared by every transport and by the MimeMessage built for error reports; configured
     * once in the constructor.
     */
    private Session session;
    private boolean keepMessage;
    private File spoolFile;
    private MailServer store;
    private CacheStorage queue;
    private MailContext app;
    /**
     * Set in the constructor only when a relay host and a relay user are both configured; selects
     * connect-with-credentials and the authenticating session.
     */
    private boolean useAuth;
    /**
     * Marks a permanent failure: once true, the constructor skips the retry path and goes straight
     * to the final failure notice.
     */
    private boolean rejected;
    /**
     * Description of the latest connection attempt (subject, host, IP, recipients); log lines
     * prefer it over the subject once a connection has been tried.
     */
    private String lastConnection;
    /**
     * SMTP port for outgoing connections: the relay's port when a relay is configured, otherwise
     * 25.
     */
    private int port;
    /**
     * IP address of the most recent connection attempt, quoted in the error report for send and
     * connect failures.
     */
    private String currentHost;
    /**
     * Shared by every instance and built on the first call that needs it; after that, later
     * changes to the configured relay host are not picked up.
     */
    private static ArrayList fallbackRecipients;
    static String heloHost;
    /**
     * A failed message is requeued while its queue sequence number is below this value; at or
     * above it the sender gets the final failure notice.
     */
    static int maxAttempts;

    /**
     * Runs the whole life cycle of one spool file: setup, delivery, retry or bounce decision, and
     * cleanup. Errors never escape, because every path logs them. Setup failures move the file
     * with queue.moveFile, and the finally block always releases host resources, deletes the
     * original spool file and reports deliveryFinished.
     */
    MailDelivery(KeyFileSource source) throws Exception {
        final boolean debug = MailContext.debug;
        spoolFile = source.getFile();
        app = MailContext.getInstance();
        queue = app.storage;
        store = app.mailHost;
        try {
            message = queue.readEntry(spoolFile);
            envelope = message.getHeader();
            // Whether logging at level 156 is enabled; it picks one session property value and
            // routes the JavaMail protocol trace into the log.
            boolean isDebug = AbstractLogger.getInstance().isLoggable(156);
            Properties p = new Properties();

            p.put(strings[63], isDebug ? strings[58] : strings[57]);
            p.put(strings[62], heloHost);

            p.put(strings[60], MailContext.getInstance().hostName);

            // An optional setting from the application properties; it is copied into the session
            // only when present, so an unset key leaves the JavaMail default in place.
            final String saslAuth =
                MailContext.getInstance().getProperties().getString(
                    strings[49],
                    false);
            if (saslAuth != null) {
                p.put(strings[50], saslAuth);
            }

            // With a relay host configured, its port and optional credentials are used. Without
            // one, the message goes straight to the recipient's hosts on port 25 and
            // authentication stays off.
            if (app.extensionFilter.smtpHost != null) {
                port = app.extensionFilter.smtpPort;
                if (app.extensionFilter.smtpUser != null) {
                    p.put(strings[64], strings[58]);
                    p.put(strings[52], strings[58]);
                    useAuth = true;
                    if (debug) {
                        p.put(strings[52], strings[57]);
                        port = 25;
                    }
                }
            } else {
                p.put(strings[52], strings[57]);
                port = 25;
            }

            // The authenticating session receives credentials from SmtpAuthenticator, which reads
            // them from extensionFilter when JavaMail asks for them.
            if (useAuth) {
                session =
                        Session.getInstance(p, new SmtpAuthenticator());
                if (debug) {
                    session = Session.getInstance(p, null);
                }
            } else {
                session = Session.getInstance(p, null);
            }
            // Chains LogWriter, WriterOutputStream and PrintStream so that JavaMail's protocol
            // dialogue ends up in the application log at level 156.
            if (isDebug) {
                session.setDebugOut(
                        new PrintStream(
                                new WriterOutputStream(
                                        new LogWriter(
                                                AbstractLogger.
                                                        getInstance(),
                                                156,
                                                null),
                                        true)));
            }
            this.log = AbstractLogger.getInstance();
            // Holds the first error from delivery so the retry or bounce decision below can use
            // it; it stays null on success.
            Throwable failed = null;
            try {
                deliverToRecipients();
            } catch (MessagingException e) {
                // A MailHeaderException is a refusal of the message itself, so only its text is
                // logged and the failure is marked permanent.
                if (e instanceof MailHeaderException) {
                    log.logToTwoLevels(
                            151,
                            0,
                            e.getMessage());
                    rejected = true;
                    if (debug) {
                        log.logMessageException(
                                151,
                                strings[61] +
                                (lastConnection == null ?
                                 envelope.getSubject() : lastConnection),
                                e);
                    }
                } else {
                    log.logMessageException(
                            151,
                            strings[61] +
                            (lastConnection == null ?
                             envelope.getSubject() : lastConnection),
                            e);
                }
                failed = e;
            } catch (Throwable t) {
                // Non-messaging errors, such as the plain Exception for an empty recipient list,
                // leave rejected false and so remain eligible for a retry.
                log.logMessageAndExceptionToTwoLevels(
                        151,
                        0,
                        strings[61] +
                        (lastConnection == null ?
                         envelope.getSubject() : lastConnection),
                        t);
                failed = t;
            }
            if (failed != null) {
                // Remains true when the retry bookkeeping itself throws, so the sender still gets
                // the final failure notice instead of no notice at all.
                boolean warnRejection = true;
                int qseq = queue.sequenceOf(spoolFile);
                // Example: with maxAttempts 3, a temporary failure at sequence 0, 1 or 2 is
                // requeued, and at sequence 3 the final notice is sent.
                if (!rejected && qseq < maxAttempts) {
                    try {
                        log.logMessage(
                                151,
                                strings[59] +
                                envelope.getSubject() + strings[48] +
                                qseq + strings[51]);
                        handleSendError(failed);
                        warnRejection = false;

                    } catch (Throwable e) {
                        log.logToTwoLevels(
                                151,
                                0,
                                strings[55] +
                                spoolFile.getAbsolutePath() +
                                strings[56]);
                        log.logExceptionToTwoLevels(
                                151,
                                0,
                                e);
                    }
                }
                if (warnRejection) {
                    try {
                        notifyFailure(failed);
                    } catch (Throwable e) {
                        log.logToTwoLevels(
                                151,
                                0,
                                strings[54] +
                                spoolFile.getAbsolutePath() +
                                strings[56]);
                        log.logExceptionToTwoLevels(
                                151,
                                0,
                                e);
                    }

                }
            }
        } catch (Throwable e) {
            // Reached when the queue entry cannot be read or session setup fails; the spool file
            // is moved aside with code 10 so it is not retried, and the new path is logged.
            AbstractLogger.getInstance().logException(
                    0,
                    e);
            try {
                File faultPathname = queue.moveFile(spoolFile,
                        10);
                AbstractLogger.getInstance().logMessage(
                        0,
                        strings[53] +
                        faultPathname.getAbsolutePath());
            } catch (Throwable t) {
                AbstractLogger.getInstance().logException(
                        0,
                        t);
            }
        } finally {
            // Runs on every outcome, including after a retry or a move; a spool file still present
            // at its original path is deleted, and a failed delete is only logged.
            MailContext.getInstance().mailHost.releaseResources();
            if (spoolFile != null && spoolFile.exists()) {
                if (!spoolFile.delete()) {
                    AbstractLogger.getInstance().logMessage(
                            0,
                            strings[47] +
                            spoolFile.getAbsolutePath());
                }
            }
            MailContext.getInstance().extensionFilter.deliveryFinished();
        }
    }

    /**
     * Picks the route from the first recipient's domain only and sends to all recipients through
     * it. Hosts are tried in route order and each host's addresses in DNS order, stopping at the
     * first success. Temporary errors are remembered and the next address is tried. A permanent
     * one aborts at once. On exit, rejected reflects isTemporaryFailure of the error thrown.
     */
    private void deliverToRecipients() throws Exception {
        final boolean debug = MailContext.debug;
        try {
            log.logMessage(
                    152,
                    strings[70] +
                    envelope.getSubject());
            Collection recipients = envelope.getRecipients();
            // An empty recipient list raises a plain Exception, not a MessagingException, so it
            // bypasses the catches below and rejected is left unchanged.
            if (recipients.size() == 0) {
                throw new Exception(strings[77]);
            }
            // Every recipient goes into one array that is passed whole to each sendMessage call,
            // so a single successful transaction covers all recipients.
            InternetAddress[] iaddresses =
                    new InternetAddress[recipients.size()];
            int index = 0;
            for (Iterator i = recipients.iterator(); i.hasNext();) {
                iaddresses[index++] =
                        ( (MailAddress) i.next()).toInternetAddress();
                if (debug) {
                    break;
                }
            }

            Collection deliveryRoute = null;
            MailAddress firstRecipient =
                    (MailAddress) recipients.iterator().next();
            String domain = firstRecipient.getDomain();

            // The suffix check is case-insensitive. A non-null text from allowFaxDelivery refuses
            // the message as a MailHeaderException, which the constructor treats as permanent.
            if (app.extensionFilter.localDomainSuffix != null &&
                domain.toLowerCase().endsWith(app.extensionFilter.localDomainSuffix)) {
                String badHeader = app.mailHost.allowFaxDelivery();
                if (badHeader != null) {
                    throw new MailHeaderException(badHeader);
                }
                deliverLocal(firstRecipient);
                return;
            }
            // Breaking out of this block skips DNS resolution and the host log; it is taken for a
            // directory hit and for the empty-route fallback.
            route:
            {
                // For a local domain with the directory enabled, the recipient's directory entry
                // supplies the only target address; an unknown recipient is a permanent rejection.
                if (DirectoryConfig.getInstance().isEnabled() &&
                    app.mailHost.isLocalDomain(domain)) {
                    DirectoryEntry entry = DirectoryConfig.getInstance().getDirectory().lookup(firstRecipient.
                            toString());
                    if (entry == null) {
                        rejected = true;
                        throw new MessagingException(strings[98] +
                                                     firstRecipient.toString() + "");
                    }
                    deliveryRoute = new ArrayList();
                    deliveryRoute.add(entry.address);
                    if (!debug) {
                        break route;
                    }
                }
                deliveryRoute = resolveRecipients(domain);
                // When no route is found, the domain name itself becomes the single host, so its
                // own address records are tried.
                if (deliveryRoute.size() == 0) {
                    log.logMessage(
                            151,
                            strings[80] +
                            domain +
                            strings[81] +
                            domain +
                            strings[79]);
                    deliveryRoute = new ArrayList();
                    deliveryRoute.add(domain);
                    if (!debug) {
                        break route;
                    }
                }

                // Builds a single log line such as domain followed by host1, host2, host3; it is
                // done only when level 152 is enabled, to avoid the string work.
                if (LogFacade.isEnabled(152)) {
                    StringBuffer buf = new StringBuffer( (strings[75] + domain +
                            strings[73]));
                    int k = 0;
                    for (Iterator i = deliveryRoute.iterator(); i.hasNext();) {
                        String host = i.next().toString();
                        if (k > 0) {
                            buf.append(strings[66]);
                        }
                        buf.append(host);
                        k++;
                        if (debug) {
                            break;
                        }
                    }

                    LogFacade.log(152, buf.toString());

                }
            }

            // Holds the most recent error; every later failure replaces it, and success clears it,
            // so after the loops it is non-null only when no host accepted the message.
            MessagingException failure = null;
            boolean success = false;

            for (Iterator i = deliveryRoute.iterator();
                         i.hasNext() && !success; ) {
                InetAddress[] addresses = null;
                String host = null;
                try {
                    host = i.next().toString();
                    // Host names from DNS may end with a root dot, for example "mx.example.org.";
                    // the host is looked up without it.
                    if (host.charAt(host.length() - 1) == '.') {
                        host = host.substring(0, host.length() - 1); // strip the trailing dot of the host name
                    }
                    LogFacade.log(
                            152,
                            strings[88] +
                            host);
                    try {
                        addresses = InetAddress.getAllByName(host);
                    } catch (UnknownHostException e) {
                        // An unresolvable host is logged and recorded as the current failure, and
                        // the loop moves on to the next host in the route.
                        log.logException(
                                151,
                                e);
                        failure =
                                new MessagingException(
                                        strings[89] +
                                        host);
                        failure.setNextException(e);
                        if (!debug) {
                            continue;
                        }
                    }
                    if (LogFacade.isEnabled(152)) {
                        StringBuffer buf = new StringBuffer();

                        buf.append(host + strings[72]);
                        for (int j = 0; j < addresses.length;
                                     j++) {
                            if (j > 0) {
                                buf.append(strings[66]);
                            }
                            buf.append(addresses[j].
                                       getHostAddress());
                            if (debug) {
                                break;
                            }
                        }
                        LogFacade.log(
                                152,
                                buf.
                                toString());
                    }
                } catch (Exception e) {
                    // Any other error while resolving or logging a host is also recorded and
                    // skipped; host is null only if reading the route entry itself failed.
                    String text = strings[96] +
                                  (host == null ? strings[83] : host);
                    LogFacade.logError(
                            151,
                            e);
                    failure =
                            new MessagingException(text);
                    failure.setNextException(e);
                    if (!debug) {
                        continue;
                    }
                }

                // Tries each resolved address of this host until one succeeds; a failure on one
                // address still leaves the remaining addresses and hosts to try.
                for (int j = 0; !success && j < addresses.length;
                             j++) {

                    try {
                        String ipDest = addresses[j].getHostAddress();
                        // When the configured outbound port equals the delivery port, destinations
                        // that start with a fixed prefix or equal any entry of CleanupTask.hosts
                        // are refused. The refusal is a MessagingException, handled by the catch
                        // below like any send failure.
                        if (app.outboundHandler != null && app.outboundHandler.port == port) { // Same as our own inbound port.
                            if (ipDest.startsWith(strings[92])) {
                                throw new MessagingException(strings[94] + domain + strings[44] + host + strings[90] +
                                        ipDest + strings[95]);
                            }
                            for (int ipIdx = 0;
                                         ipIdx < CleanupTask.hosts.length;
                                         ipIdx++) {
                                if (ipDest.equals(CleanupTask.hosts[
                                        ipIdx])) {
                                    throw new MessagingException(strings[76] +
                                            host +
                                            strings[90] + ipDest +
                                            strings[93] + port +
                                            strings[65]);
                                }
                                if (debug) {
                                    break;
                                }
                            }
                        }

                        {
                            // The connection description is saved in lastConnection before
                            // connecting, so the logs of a failed connect show which host and
                            // address were used.
                            StringBuffer buf = new StringBuffer();

                            buf.
                                    append(envelope.
                                           getSubject())
                                    .append(strings[87]).
                                    append(host + strings[91] +
                                    ipDest + strings[67] +
                                    Arrays.asList(iaddresses));
                            lastConnection = buf.toString();
                            log.logMessage(
                                    152,
                                    strings[86] +
                                    lastConnection);
                            // The envelope sender goes into the shared session properties before
                            // each attempt; a message without a sender gets a fixed replacement
                            // value.
                            Properties props =
                                    session.getProperties();
                            MailAddress sender =
                                    envelope.getSender();
                            String from = null;
                            if (sender == null) {
                                props.put(strings[85],
                                        strings[82]);
                                if (debug) {
                                    from = sender.toString();
                                    props.put(strings[85], from);
                                }
                            } else {
                                from = sender.toString();
                                props.put(strings[85], from);
                            }
                        }
                        // Recording currentHost before connecting lets the error report name the
                        // address even when the connection itself fails.
                        Transport transport = null;
                        currentHost = ipDest;
                        try {
                            try {
                                // Relay mode connects to the relay's address on the configured
                                // port, with credentials only when useAuth is set. Direct mode
                                // builds a URLName for the destination address and connects with
                                // the session's defaults.
                                if (app.extensionFilter.smtpHost != null) {
                                    // The smtp server is given:
                                    transport =
                                            session.getTransport(strings[71]);
                                    if (useAuth) {
                                        transport.connect(ipDest, port,
                                                app.extensionFilter
                                                .smtpUser,
                                                app.extensionFilter.
                                                smtpPassword);
                                        if (debug) {
                                            transport.connect(ipDest, port,
                                                    null, null);
                                        }
                                    } else {
                                        transport.connect(ipDest, port,
                                                null, null);
                                    }
                                } else {
                                    // The smtp host is determined by the recipient:
                                    URLName url = new URLName(
                                            strings[78] + ipDest);
                                    transport = session.getTransport(url);
                                    // Connect to the current host
                                    transport.connect();
                                }
                            } catch (MessagingException e) {
                                // A failed connect is logged and recorded; the continue still runs
                                // the finally below, so the message handle is released before the
                                // next address is tried.
                                log.logMessageException(
                                        151,
                                        strings[84] +
                                        lastConnection,
                                        e);
                                failure = e;
                                if (!debug) {
                                    continue;
                                }
                            }
                            // The message is opened fresh for this session on every attempt, and
                            // the finally releases it and closes the transport whether or not
                            // sending succeeded.
                            transport.sendMessage(message.openMessage(session),
                                    iaddresses);
                        } finally {
                            message.release();
                            if (transport != null) {
                                try {
                                    transport.close();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                transport = null;
                            }
                        }
                        log.logMessage(
                                151,
                                strings[68] +
                                envelope.getSubject() +
                                strings[69] + host +
                                strings[91] +
                                ipDest +
                                strings[74] +
                                Arrays.asList(iaddresses).toString() +
                                strings[97] +
                                envelope.getSender());
                        // Setting success ends both loops, and clearing failure keeps errors from
                        // earlier addresses from being thrown after a delivery that worked.
                        success = true;
                        failure = null;
                    } catch (MessagingException e) {
                        // Errors rethrown from here leave both loops and reach the catches at the
                        // end of the method, where rejected is decided.
                        log.logMessageException(
                                151,
                                strings[84] +
                                lastConnection,
                                e);
                        // Attempt to determine if the failure is a permanent error:
                        if (e.getNextException() != null &&
                            e.getNextException() instanceof
                            IOException) {
                            // Ignore here, replace previous failure (if any) by latest.
                            failure = e;
                            if (debug) {
                                throw failure;
                            }
                        } else if (!TextUtils.nullToEmpty(e.getMessage()).
                                   startsWith(strings[42])) {
                            // Abort trials and let permanent error bubble up to sender:
                            throw e;
                        } else {
                            // Ignore here, replace previous failure (if any) by latest.
                            failure = e;
                            if (debug) {
                                throw failure;
                            }
                        }
                    }

                    if (debug) {
                        break;
                    }
                }
                if (debug) {
                    break;
                }
            }
            // Only reached when every host and address failed; the last recorded failure becomes
            // the method's error.
            if (failure != null) {
                throw failure;
            }
        } catch (SendFailedException e) {
            // Addresses the server accepted before the failure are removed from the envelope, so
            // later steps, such as the recipient list in the error report, no longer include them.
            if (e.getValidSentAddresses() != null) {
                Address[] sent = e.getValidSentAddresses();
                Collection recipients = envelope.getRecipients();

                for (int k = 0; k < sent.length; k++) {
                    try {
                        recipients.remove(new MailAddress(
                                sent[k].toString()));
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                    if (debug) {
                        break;
                    }
                }
            }

            // A partial send counts as temporary when some valid addresses remain unsent;
            // otherwise the message text decides, as described in isTemporaryFailure.
            rejected = !isTemporaryFailure(e);
            throw e;
        } catch (MessagingException e) {
            rejected = !isTemporaryFailure(e);
            throw e;
        }
    }

    /**
     * Local delivery runs the configured command with its arguments filled in from the recipient's
     * domain, writes the raw message to the process's standard input, and treats a non-zero exit
     * code as a failure.
     */
    private void deliverLocal(MailAddress recipient) throws Exception {
        // With localOnly set, only messages of one category may use the local command; any other
        // category is logged with its sender and refused.
        if (app.extensionFilter.localOnly &&
            !envelope.getCategory().equals(strings[7])) {
            log.logMessage(
                    3,
                    strings[4] +
                    envelope.getCategory() +
                    strings[12] +
                    envelope.getSender() + strings[2]);
            throw new SendFailedException(strings[13]);
        }


        String cmd = app.extensionFilter.commandTemplate;
        String[] cmdArray = null;
        InputStream in = null;
        try {
            // A fixed placeholder in the template is replaced first, then sysdom is the domain
            // minus the local suffix; for example "alpha.suffix" with suffix ".suffix" gives
            // "alpha".
            cmd = TextUtils.replace(cmd, strings[5], strings[10]);
            String sysdom1 = recipient.getDomain();
            String sysdom = sysdom1.substring(0,
                    sysdom1.length() -
                    app.extensionFilter.localDomainSuffix.length());
            // The template is split on whitespace before substitution, so sysdom always stays
            // inside one argument; each token is a MessageFormat pattern, for example "--to={0}"
            // becomes "--to=alpha".
            StringTokenizer st = new StringTokenizer(cmd);
            cmdArray = new String[st.countTokens()];
            StringBuffer line = new StringBuffer();
            for (int k = 0; st.hasMoreTokens(); k++) {
                MessageFormat format = new MessageFormat(st.nextToken());
                cmdArray[k] = format.format(new Object[] {sysdom},
                        new StringBuffer(), null).toString();
                if (k > 0) {
                    line.append(' ');
                }
                line.append(cmdArray[k]);
            }
            // The rebuilt command line is used only for logging; the process gets the separate
            // cmdArray elements.
            cmd = line.toString();
            app.logInfo(151,
                        strings[15] +
                        sysdom + strings[8] +
                        envelope.getSender() + strings[14] +
                        cmd);
        } catch (Throwable e2) {
            // Any error while building the command is logged together with the raw template and
            // rethrown wrapped.
            app.logMessage(
                    151,
                    strings[6] +
                    app.extensionFilter.commandTemplate);
            throw new WrappedThrowable(e2);
        }

        try {
            Process proc = Runtime.getRuntime().exec(cmdArray);
            // The process's output is drained on a separate StreamPump thread, so the child cannot
            // block on a full pipe while the message is being written.
            StreamPump err = new StreamPump(proc.getInputStream());
            err.start();
            OutputStream out = proc.getOutputStream();
            in = message.openRawStream();
            StreamCopier.getThreadInstance().copy(in, out);
            // Closing stdin signals the end of the message to the command; waitFor would otherwise
            // wait for a process that is still reading.
            out.close();
            int retcode = proc.waitFor();
            app.logInfo(151, strings[3]);
            // Every exception in this block, including this non-zero exit, is replaced below by a
            // SendFailedException with a fixed text, so the exit code appears only in the logged
            // cause.
            if (retcode != 0) {
                throw new SendFailedException(strings[9] +
                                              retcode);
            }
        } catch (Throwable e) {
            log.logMessageException(
                    0,
                    strings[11],
                    e);
            throw new SendFailedException(strings[11]);
        } finally {
            // The raw message stream is closed on every path; a close error is logged, not thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    AbstractLogger.getInstance().logException(
                            0,
                            e1);
                }
            }
        }

    }


    /**
     * Retry path for a temporary failure. The sender is warned only on the first failure (sequence
     * 0), so later retries add no further reports, and then the spool file is handed back to the
     * queue with code 2.
     */
    private void handleSendError(Throwable error) throws Exception {
        // With keepMessage set, the message is stored again as a new queue entry and the method
        // returns without a warning or a rename.
        if (keepMessage) {
            queue.storeStream(2,
                              message.getHeader(), message.openRawStream());
            if (!MailContext.debug) {
                return;
            }
        }
        if (queue.sequenceOf(spoolFile) == 0) {
            sendErrorReport(strings[0],
                            strings[1],
                            error, true);
        }
        queue.renameWithSequence(spoolFile,
                                 2);
    }

    /**
     * Final notice after a permanent failure or after the retries run out; responsibleForSender is
     * false, so only the general report setting controls it.
     */
    private void notifyFailure(Throwable error) {
        sendErrorReport(strings[46],
                        strings[45],
                        error,
                        false);
    }

    /**
     * Returns the exception's class name and message, or only the class name when there is no
     * message; a MailHeaderException keeps just its own message text.
     */
    private String describeError(Throwable error) {
        String text = error.getMessage();
        if (text == null) {
            text = error.getClass().getName();
            if (!MailContext.debug) {
                return text;
            }
        }
        if (!(error instanceof MailHeaderException)) {
            text = error.getClass().getName() +
                   strings[44] + text;
        }
        return text;
    }

    /**
     * Builds a report mail addressed to the original sender and queues it, instead of sending it
     * directly. The body lists the recipients, an explanation based on the innermost cause, and
     * the first part of the original message. Failures while building the report are logged only,
     * so a broken report never hides the original delivery error.
     */
    private void sendErrorReport(String subjPrefix, String subjSuffix,
                                 Throwable error,
                                 boolean responsibleForSender) {
        final boolean debug = MailContext.debug;
        StringWriter sw = null;
        PrintWriter pw;
        // Reports need the general setting (default on); warnings during retries, where
        // responsibleForSender is true, also need a second setting (default on).
        if (app.getProperties().getBoolean(
                strings[17], true) &&
            (!responsibleForSender || app.
             getProperties().getBoolean(strings[40],
                                        true)
            )) {
            // A message without a sender, or with an empty sender, gets no report, because there
            // is nobody to send it to.
            MailAddress report = envelope.getSender();
            // no report for messages without a sender
            if (report == null || report.toString().length() == 0) {
                return;
            }
            sw = new StringWriter();
            pw = new PrintWriter(sw, true);
            {
                pw.
                        println(strings[30] +
                                app.mailHost.getApplicationName() +
                                strings[18] +
                                app.hostName + "");
                pw.println(subjPrefix);
                pw.println(subjSuffix);
                pw.println(strings[31]);
                // The listed recipients are the envelope's current ones, so addresses removed
                // after a partial send do not appear.
                for (Iterator i = envelope.getRecipients().iterator();
                             i.hasNext(); ) {
                    pw.println(i.next());
                    if (debug) {
                        break;
                    }
                }
                pw.println();
                pw.println(strings[19]);
                // Examine exceptions with nesting:
                if (!(error instanceof MessagingException)) {
                    pw.println(strings[21] +
                               getClass().getName() +
                               strings[20] + error.getMessage() + "");
                } else {
                    // Walks the nested exception chain to its end. Example: a MessagingException
                    // wrapping a SendFailedException with no further cause ends on the
                    // SendFailedException, and a chain ending in a ConnectException ends on that
                    // ConnectException.
                    Throwable nested = error;
                    while (nested instanceof MessagingException) {
                        Throwable current = nested;
                        nested =
                                ((MessagingException)nested).
                                getNextException();
                        if (nested == null) {
                            nested = current;
                            break;
                        }
                        if (debug) {
                            break;
                        }
                    }
                    String msg = nested.getMessage();
                    describe:
                    {
                        // Each known cause type prints its own explanation and leaves the block;
                        // any other cause prints its plain message.
                        if (nested instanceof SendFailedException) {
                            pw.println(strings[25] +
                                       TextUtils.nullToEmpty(currentHost) +
                                       strings[22] + getErrorMessage((Exception)nested));
                            if (!debug) {
                                break describe;
                            }
                        }
                        if (nested instanceof UnknownHostException) {
                            pw.println(strings[38] + msg);
                            pw.println(strings[27]);
                            if (!debug) {
                                break describe;
                            }
                        }
                        // Connection refusals name the last attempted address when one was
                        // recorded.
                        if (nested instanceof ConnectException) {
                            String desc = strings[26];
                            if (currentHost != null) {
                                desc += strings[41] +
                                        TextUtils.nullToEmpty(
                                                currentHost) +
                                        "";
                            }
                            pw.println(desc);
                            if (!debug) {
                                break describe;
                            }
                        }
                        if (nested instanceof SocketException) {
                            pw.println(strings[32] +
                                       msg);
                            if (debug) {
                                pw.println(msg);
                            }
                        } else {
                            pw.println(msg);
                        }
                    }
                }
                pw.println();
                pw.println(strings[16]);
            }
            InputStream in = null;
            try {
                // At most the first 2048 characters of the original raw message are copied into
                // the report.
                char[] buf = new char[2048];
                in = message.openRawStream();
                Reader r = new InputStreamReader(in);
                int size = r.read(buf);
                r.close();
                in.close();
                pw.write(buf, 0, size);

                // The report is a complete MimeMessage, with a fixed sender at the default domain,
                // written out to bytes so it can be stored like any other queued message.
                MimeMessage msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(strings[29] +
                        app.getDefaultDomain()));
                msg.addRecipient(MimeMessage.RecipientType.TO,
                                 envelope.getSender().toInternetAddress());
                msg.setSentDate(new Date());
                msg.addHeaderLine(strings[34]);
                msg.setText( (sw).getBuffer().toString());
                // The subject gets an extra suffix when the report is a warning sent during
                // retries.
                String subject = strings[35];
                if (responsibleForSender) {
                    subject += strings[23];
                }
                msg.setSubject(subject);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                msg.writeTo(bos);
                byte[] rep = bos.toByteArray();
                ByteArrayInputStream bin =
                        new ByteArrayInputStream(rep);
                ArrayList recipients = new ArrayList(1);
                recipients.add(envelope.getSender());

                // The new queue entry has the original sender as its only recipient, and the fixed
                // category that localOnly delivery accepts.
                MessageHeader head =
                        new MessageHeader(
                                store.getId(),
                                null,
                                recipients,
                                strings[33],
                                strings[7]);
                queue.storeStream(3,
                                  head, bin);
                log.logMessage(151,
                               strings[28] +
                               head.getSubject() +
                               strings[8] +
                               envelope.getSubject());
            } catch (Throwable e) {
                log.logToTwoLevels(151,
                                   0,
                                   strings[24]);
                log.logExceptionToTwoLevels(151,
                                            0, e);
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                in = null;
            }
            // Wakes the queue scanner so the newly stored report is delivered without waiting for
            // the next scheduled pass.
            app.scanQueue.wakeUp();
            if (!debug) {
                return;
            }
        }
        // Reached when reports are switched off; only a log line names the sender who would have
        // received one.
        String email;
        try {
            email = envelope.getSender().
                    toInternetAddress().toString();
        } catch (Throwable e) {
            // A sender that cannot be turned into an internet address is logged with a fixed
            // placeholder.
            email = strings[37];
        }
        log.logMessage(152, strings[39] + email +
                       strings[36]);
    }

    /**
     * Decides whether a failure may be retried. A partial send with valid unsent addresses, a
     * message matching a fixed prefix or text, or an SMTP reply text of 4 followed by two digits
     * counts as temporary. Otherwise the nested exception decides. Examples: "451 try later" is
     * temporary, "550 no such user" is permanent, and a MessagingException wrapping an IOException
     * is temporary.
     */
    private boolean isTemporaryFailure(Exception error) {
        if (error instanceof SendFailedException) {
            Address[] unsent =
                    ( (SendFailedException)error).
                    getValidUnsentAddresses();
            if (unsent != null &&
                unsent.length > 0) {
                return true;
            }
        }
        if (error instanceof MessagingException) {
            MessagingException mex = (MessagingException)error;
            String message = mex.getMessage();
            if (message != null &&
                (message.startsWith(strings[42]) ||
                 message.equals(strings[43]))) {
                return true;
            }
            // The nested cause is checked before the reply-code test, so a wrapped exception takes
            // precedence over the outer message's code.
            Exception next = mex.getNextException();
            if (next != null) {
                return isTemporaryFailure(next);
            }
            if (message != null && message.length() >= 3) {
                if (message.charAt(0) == '4') {
                    // Reply codes 4xx are temporary.
                    if (Character.isDigit(message.charAt(1)) &&
                        Character.isDigit(message.charAt(2)))
                    {
                        return true;
                    }
                }
            }
            // A MessagingException that matched none of the tests above is permanent.
            if (!MailContext.debug) {
                return false;
            }
        }
        // I/O, DNS and connection errors count as temporary.
        if (error instanceof IOException) {
            // I/O errors outside a MessagingException are temporary; UnknownHostException and
            // ConnectException extend IOException, so this test already covers them.
            return true;
        }
        if (error instanceof UnknownHostException) {
            return true;
        }
        if (error instanceof ConnectException) {
            return true;
        }
        return false;
    }

    /**
     * Routes are looked up in a fixed order: an explicit route table entry for the domain, then
     * the configured relay, then the DNS lookup of the domain.
     */
    private Collection resolveRecipients(String domain) {
        Collection routes = (Collection)app.extensionFilter.routes.get(
                domain);
        if (routes != null) {
            return routes;
        }
        final String smtpHost = app.extensionFilter.smtpHost;
        if (smtpHost != null) {
            // All mail goes through the configured SMTP host.
            if (fallbackRecipients == null) {
                // The single-element list is cached in the shared static field and returned to
                // every later caller.
                ArrayList alt = new ArrayList(1);
                alt.add(smtpHost);
                fallbackRecipients = alt;
            }
            return fallbackRecipients;
        }
        return DnsResolver.lookup(domain);
    }

    /**
     * Finds the message to show for a send failure by following nested exceptions of a
     * SendFailedException to the innermost one and returning that exception's message.
     */
    private String getErrorMessage(Exception error) {
        if (error instanceof SendFailedException) {
            SendFailedException e = (SendFailedException)error;
            Exception next = e.getNextException();
            if (next != null) {
                return getErrorMessage(next);
            }
            String msg = e.getMessage();
            // A message starting with three digits, such as an SMTP reply "552 ...", is returned
            // as is.
            if (msg != null && msg.length() >= 3 &&
                Character.isDigit(msg.charAt(0)) &&
                Character.isDigit(msg.charAt(1)) &&
                Character.isDigit(msg.charAt(2))) {
                return msg;
            }
            if (MailContext.debug) {
                return getErrorMessage(next);
            }
        }
        return error.getMessage();
    }

    /**
     * Supplies the relay user and password from extensionFilter each time JavaMail asks for
     * credentials, so the values in force at connect time are used.
     */
    private class SmtpAuthenticator extends Authenticator {
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(
                    app.extensionFilter.smtpUser,
                    app.extensionFilter.smtpPassword);
        }

    }

    /**
     * Texts, property keys and protocol values used throughout the class, referenced by index;
     * every entry is restored once at class loading through decodeChars and then decodeString.
     */
    private static String[] strings = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    /**
     * Inputs shorter than two characters have their first character XORed with one fixed key;
     * longer inputs are returned unchanged as a char array.
     */
    private static final char[] decodeChars(String s) {
        char[] ch = s.toCharArray();
        if (ch.length < 2) {
            ch[0] ^= 0x73;
        }
        return ch;
    }

    /**
     * XORs each character with one of five keys chosen by its position modulo 5, so positions 0 to
     * 4 use different keys and position 5 reuses the first. The array is modified in place and the
     * result is interned.
     */
    private static final String decodeString(char[] chars) {
        int length = chars.length;
        for (int j = 0; j < length; j++) {
            char c = chars[j];
            int m = j % 5;
            if (m == 0) {
                m = 0x40;
            } else if (m == 1) {
                m = 0x77;
            } else if (m == 2) {
                m = 0x05;
            } else if (m == 3) {
                m = 0x2c;
            } else {
                m = 0x73;
            }
            chars[j] = (char) (c ^ m);
        }
        return new String(chars).intern();
    }

}
