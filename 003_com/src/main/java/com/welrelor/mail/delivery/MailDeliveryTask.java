/*
 * Delivers one spooled message. The constructor reads the spool entry and picks a route: a
 * forwarding rule for the sender and return path, the configured smart host, or direct delivery to
 * the recipient domain. It stores that route in the host, port and credential fields, builds a
 * JavaMail session, then calls deliver. deliver either pipes fax-domain mail to an external
 * command, or resolves target sites and tries each address of each site until one transport
 * accepts the message. On failure the constructor either requeues the file through retryOrSpool,
 * or reports the failure through reportFailure; both go through sendNotification, which, when
 * enabled, stores a notice as a new spool entry. The constructor's finally block releases
 * resources, deletes the spool file if it still exists and wakes the pop3Server.
 */
package com.welrelor.mail.delivery;

import com.welrelor.directory.DirectoryConfig;
import com.welrelor.directory.DirectoryEntry;
import com.welrelor.mail.delivery.io.Envelope;
import com.welrelor.mail.delivery.io.MailAddress;
import com.welrelor.mail.delivery.io.SpoolException;
import com.welrelor.mail.delivery.io.SpoolMessage;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.LogWriter;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamPumpThread;
import com.welrelor.util.StringUtils;
import com.welrelor.util.WrappedException2;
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
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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

/**
 * MailDeliveryTask does the actual work of delivering a single message.
 */
class MailDeliveryTask {
    /**
     * Same object as context.host: it supplies forwarding rules and the id for notice envelopes,
     * and the finally block releases its resources.
     */
    private MailServerHost settings;
    /**
     * Spool store: reads this message, reports its retry sequence, renumbers or copies the file,
     * and stores new entries such as notices.
     */
    private FileCache cache;
    /**
     * Assigned only just before deliver is called, so code that runs earlier logs through
     * AbstractLogger.getInstance() directly.
     */
    private AbstractLogger log;
    /**
     * Spool file being processed; the constructor's finally block deletes it whatever the outcome,
     * if it still exists.
     */
    private File messageFile;
    private SpoolMessage spoolMessage;
    /**
     * Sender, return path, recipients and id read from the spool entry. After a partial send
     * failure, deliver removes the recipients that already got the message, so a requeued entry
     * only targets the rest.
     */
    private Envelope envelope;
    private Session session;
    /**
     * permanentFailure is set by a SpoolException or by the isTransientError verdict in deliver;
     * when true, the constructor skips the retry path and reports failure at once.
     */
    private boolean spoolOnFailure, permanentFailure;
    private MailServer context;

    /**
     * Try to deliver the message held by the given source.
     *
     * @param source The source holding the message file.
     */
    MailDeliveryTask(ArchiveFileSource source) throws Exception {
        boolean returnout = MailServer.breakLoops;
        messageFile = source.getFile();
        this.context = MailServer.getInstance();
        // The spool store and host settings are taken from the server singleton's state at
        // construction time and are used for the rest of the task.
        this.cache = context.messageStore;
        this.settings = context.host;

        // A failure while reading the entry or setting up the session lands in the outer catch,
        // which copies the spool file aside instead of scheduling a retry.
        try {
            spoolMessage = cache.readEntry(messageFile);
            envelope = spoolMessage.getInfo();

            // Session debug output goes to the log only when this level is enabled; the same flag
            // also chooses between two values for one session property.
            boolean doDebug = AbstractLogger.getInstance().isLoggable(156);

            //  set up the SMTP session

            Properties props = new Properties();
            props.put(strings[109], doDebug ? strings[100] : strings[102]);
            // The static localName and the server's host name are both written into the session
            // properties.
            props.put(strings[110], localName);
            props.put(strings[94], context.hostName);

            // An optional local host setting is copied into the session only when it is present.
            String localHost = context.getProperties().getString(strings[95], false);
            if (localHost != null)
                props.put(strings[87], localHost);

            //  if we have a smart host and the domain of the recipient doesn't match
            //  a local map entry, connect to the smart host instead of directly
            //  to the recipient domain

            boolean hasMapping = false;
            // A matching forwarding rule takes precedence over the alias and smart-host routing
            // chosen further down.
            boolean haveForwardingRule = false;

            //  bail out if we don't have any recipients

            Collection recipients = envelope.getRecipients();
            // Recipients are checked before the session exists; this exception reaches the outer
            // catch, so the file is copied aside and no notice is sent.
            if (recipients.size() == 0)
                throw new Exception(strings[11]);

            //  check sender and rcpt against list of forwarding rules.

            MailAddress sender = envelope.getSender();
            // The rule lookup is keyed by the return path and the sender, and it happens only when
            // both are present.
            MailAddress rcpt = envelope.getReturnPath();
            if (sender != null && rcpt != null) {
                SmtpForwardingRule rule = settings.getSmtpForwardingRule(rcpt.toString(), sender.toString());
                if (rule != null) {
                    // A rule always means authenticated delivery with its own host, port and
                    // credentials; deliver and CredentialAuthenticator read these fields later.
                    haveForwardingRule = true;
                    this.smartHost = rule.getSmartHost();
                    this.port = rule.getPort();
                    this.username = rule.getUsername();
                    this.password = rule.getPassword();
                    this.authenticated = true;
                    props.put(strings[111], strings[100]);
                    props.put(strings[104], strings[100]);
                    // Each of the two security modes adds its own properties; a mode matching
                    // neither case adds nothing beyond the authentication settings.
                    switch (rule.getSecurityMode()) {
                        case ssl: {
                            // In the ssl case the rule's port is also written into the session
                            // properties, as a decimal string.
                            props.put(strings[103], Integer.toString(this.port));
                            props.put(strings[98], strings[92]);
                            if (returnout)
                                props.put(strings[97], strings[100]);
                            break;
                        }
                        case startls: {
                            props.put(strings[97], strings[100]);
                            break;
                        }

                    }
                }
            }
            if (!haveForwardingRule) {
                // Only the first recipient's domain decides the route, and every recipient in the
                // envelope then shares that route.
                String sender1 = ((MailAddress) recipients.iterator().next()).getDomain();
                if (sender1 != null)
                    hasMapping = hasLocalMapping(sender1);

                // With an alias entry for the domain, or with no smart host configured, delivery
                // is direct on port 25 with no authentication. Port 25 also decides whether the
                // relay check in deliver applies.
                if (hasMapping || context.pop3Server.smartHost == null) {
                    props.put(strings[104], strings[102]);
                    this.port = 25;
                } else {
                    // Smart-host routing takes the server's port, and sets credentials and
                    // authentication properties only when a username is configured.
                    this.smartHost = context.pop3Server.smartHost;
                    this.port = context.pop3Server.port;
                    if (context.pop3Server.username != null) {
                        this.username = context.pop3Server.username;
                        this.password = context.pop3Server.password;
                        props.put(strings[111], strings[100]);
                        props.put(strings[104], strings[100]);
                        this.authenticated = true;
                    }

                    // A boolean server setting, false by default, adds further session properties
                    // for the smart-host connection.
                    if (context.getProperties().getBoolean(strings[90], false)) {
                        props.put(strings[97], strings[100]);

                        props.put(strings[105], strings[107]);
                        if (returnout) {
                            props.put(strings[104], strings[102]);
                            this.port = 25;
                        }

                    }
                }
            }
            if (authenticated) {
                // The authenticator hands over the chosen username and password when the session
                // asks for them; deliver also passes the same credentials to connect.
                session = Session.getInstance(props, new CredentialAuthenticator());

                if (returnout)
                    session = Session.getInstance(props, null);
            } else {
                session = Session.getInstance(props, null);
            }
            if (doDebug)
                session.setDebugOut(new PrintStream(
                        new WriterOutputStream(new LogWriter(AbstractLogger.getInstance(),
                                156, null), true)));

            // From here on, failures are caught and classified below instead of falling through to
            // the outer catch.
            log = AbstractLogger.getInstance();

            Throwable error = null;

            try {
                deliver();
            } catch (MessagingException x) {
                // A SpoolException is logged by its message alone and marks the failure permanent,
                // so the sender is notified at once. Other messaging errors are logged with the
                // connection info, or with the envelope id when no connection was attempted.
                if (x instanceof SpoolException) {
                    log.logTwo(151, 0, x.getMessage());
                    permanentFailure = true;
                }
                if (!(x instanceof SpoolException) || returnout)
                    log.logErrorMessageAt(151, strings[99] +
                            (connectionInfo == null ? envelope.getId() : connectionInfo), x);
                error = x;
            } catch (Throwable x) {
                log.logTwoWithError(151, 0, strings[99] +
                        (connectionInfo == null ? envelope.getId() : connectionInfo), x);
                error = x;
            }
            if (error != null) {
                boolean spoolIt = true;
                // With maxRetries 3, a file whose sequence is 0, 1 or 2 is requeued, while
                // sequence 3 or higher goes straight to reportFailure.
                int sequence = cache.getSequence(messageFile);
                if (!permanentFailure && sequence < maxRetries) {
                    try {
                        log.logMessageAt(151, strings[93] +
                                envelope.getId() + strings[88] + sequence + strings[89]);

                        retryOrSpool(error);
                        // spoolIt is cleared only after retryOrSpool returns normally; if
                        // requeueing throws, the sender still gets a failure report.
                        spoolIt = false;
                    } catch (Throwable x) {
                        log.logTwo(151, 0,
                                strings[106] +
                                        messageFile.getAbsolutePath() + strings[91]);
                        log.logErrorTwo(151, 0, x);
                    }
                }
                if (spoolIt) {
                    try {
                        reportFailure(error);
                    } catch (Throwable x) {
                        log.logTwo(151, 0,
                                strings[96] +
                                        messageFile.getAbsolutePath() + strings[91]);
                        log.logErrorTwo(151, 0, x);
                    }
                }
            }
        } catch (Throwable x) {
            AbstractLogger.getInstance().logErrorAt(0, x);
            try {
                // The file is copied into another store location first, because the finally block
                // below deletes the original.
                File target = cache.copyIntoDir(messageFile, 10);
                AbstractLogger.getInstance().logMessageAt(0, strings[101] +
                        target.getAbsolutePath());
            } catch (Throwable x2) {
                AbstractLogger.getInstance().logErrorAt(0, x2);
            }
        } finally {
            // Runs after success, requeue, failure report and setup errors alike, so the host
            // resources and the spool message are released on every path.
            MailServer.getInstance().host.releaseResources();
            if (spoolMessage != null)
                spoolMessage.release();

            // Deletion is skipped when the file no longer exists; a failed delete is only logged
            // and does not throw.
            if (messageFile != null &&
                    messageFile.exists() && !messageFile.delete())
                AbstractLogger.getInstance().logMessageAt(0, strings[108] +
                        messageFile.getAbsolutePath());
            // The server is woken at the end of every task, whatever the outcome.
            MailServer.getInstance().pop3Server.wakeUp();
        }
    }

    /**
     * Send the MIME message to the hosts serving the recipient domain.
     */
    private void deliver() throws Exception {
        boolean returnout = MailServer.breakLoops;
        try {
            // Logs the envelope id and the message's remaining length before any routing decision.
            log.logMessageAt(152, strings[35] + envelope.getId() +
                    strings[36] + spoolMessage.remainingLength() + strings[18]);

            //  get recipients and sender from the envelope

            Collection recipients = envelope.getRecipients();
            if (recipients.size() == 0)
                throw new Exception(strings[11]);

            // All recipients are converted up front, and this same array is passed to every
            // transport attempt, so one successful send covers them all.
            InternetAddress addrs[] = new InternetAddress[recipients.size()];
            int count = 0;

            for (Iterator iter = recipients.iterator(); iter.hasNext(); ) {
                addrs[count++] = ((MailAddress) iter.next()).toInternetAddress();
                if (returnout) break;
            }

            Collection sites = null;
            // As in the constructor, only the first recipient's domain decides where the message
            // goes.
            MailAddress arec = (MailAddress) recipients.iterator().next();
            String rcptDomain = arec.getDomain();

            //  If we're configured to accept fax mail and the message is
            //  addressed to a fax destination, execute the configured command
            //  with the recipient passed in as an argument.

            if (context.pop3Server.faxSuffix != null &&
                    rcptDomain.toLowerCase().endsWith(context.pop3Server.faxSuffix)) {
                // The suffix is matched against the lower-cased domain, so only a lower-case
                // suffix can match. A non-null reply from allowFaxDelivery is a refusal, and it
                // becomes a SpoolException, which the constructor treats as permanent.
                String result = context.host.allowFaxDelivery();
                if (result != null) {
                    throw new SpoolException(result);
                }
                // Fax mail is piped once, for the first recipient only, and no SMTP delivery
                // follows.
                pipeThroughCommand(arec);
                return;
            }

            // Each source of sites can leave this labelled block with break, which skips the later
            // sources and the debug listing and goes straight to the delivery loop.
            resolveSites:
            {
                // For a local domain with the directory enabled, the recipient's directory entry
                // gives the only site.
                if (DirectoryConfig.getInstance().isEnabled() &&
                        context.host.isLocalDomain(rcptDomain)) {
                    DirectoryEntry entry =
                            DirectoryConfig.getInstance().getLookupService().lookup(arec.toString());

                    if (entry == null) {
                        // The catch for MessagingException at the end of this method recomputes
                        // permanentFailure from isTransientError, replacing this assignment.
                        permanentFailure = true;
                        throw new MessagingException(strings[9] +
                                arec.toString() + "");
                    }
                    sites = new ArrayList();
                    sites.add(entry.address);
                    if (!returnout)
                        break resolveSites;
                }
                // resolveRecipients returns, in order of preference, the alias entry, the smart
                // host or the DNS result.
                sites = resolveRecipients(rcptDomain);
                // When nothing resolves, the domain name itself becomes the only site to connect
                // to.
                if (sites.size() == 0) {
                    log.logTwo(151, 152,
                            strings[15] + rcptDomain +
                                    strings[38] +
                                    rcptDomain + strings[13]);
                    sites = new ArrayList();
                    sites.add(rcptDomain);
                    if (!returnout)
                        break resolveSites;
                }

                //  log target domains for debugging

                if (Log.isLevelEnabled(152)) {
                    // Builds one log line listing every site, separated by a fixed string, only
                    // when that log level is enabled.
                    StringBuffer sb = new StringBuffer(strings[37] +
                            rcptDomain + strings[31]);

                    int scount = 0;
                    for (Object o : sites) {
                        String site = o.toString();
                        if (scount > 0)
                            sb.append(strings[23]);
                        sb.append(site);
                        ++scount;
                        if (returnout) break;

                    }
                    Log.logLevel(152, sb.toString());
                }
            }

            // lastXcpt holds the most recent failure; it is cleared on success, so a non-null
            // value after the loop means no attempt delivered.
            MessagingException lastXcpt = null;
            boolean delivered = false;

            // Sites are tried in order; the loop stops as soon as one address accepts the message.
            for (Iterator iter = sites.iterator(); iter.hasNext() && !delivered; ) {
                String site = null;
                InetAddress addresses[] = null;

                try {
                    // A trailing dot, as in a.b., is stripped before lookup; an empty site name
                    // makes charAt throw, and that case is handled by the catch below as a failed
                    // site.
                    site = iter.next().toString();

                    //  If the site name ends in a dot, strip it off

                    if (site.charAt(site.length() - 1) == '.')
                        site = site.substring(0, site.length() - 1);

                    Log.logLevel(152, strings[33] + site);
                    try {
                        // An unknown host is recorded as lastXcpt, with the lookup error chained,
                        // and the next site is tried.
                        addresses = InetAddress.getAllByName(site);
                    } catch (UnknownHostException x2) {
                        log.logErrorAt(151, x2);

                        //  keep track of the error, but keep trying
                        //  the next site.

                        MessagingException ux = new MessagingException(strings[30] +
                                site);
                        ux.setNextException(x2);
                        lastXcpt = ux;
                        if (!returnout)
                            continue;
                    }
                    if (Log.isLevelEnabled(152)) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(site + strings[20]);
                        for (int i = 0; i < addresses.length; ++i) {
                            if (i > 0) sb.append(strings[23]);
                            sb.append(addresses[i].getHostAddress());
                            if (returnout) break;
                        }
                        Log.logLevel(152, sb.toString());
                    }

                } catch (Exception x) {
                    // A placeholder from the string table stands in for the site name when the
                    // failure came before the name was read.
                    String msg = strings[32] + (site == null ? strings[3] : site);

                    Log.logErrorAtLevel(151, x);
                    MessagingException ux = new MessagingException(msg);
                    ux.setNextException(x);
                    lastXcpt = ux;

                    //  continue with the next site
                    if (!returnout)
                        continue;
                }

                //  Try each address of the site until the message is delivered.

                deliveryLoop:
                for (int i = 0;
                     !delivered &&
                             i < addresses.length;
                     ++i) {
                    // x holds this address's failure so it can be classified after the try.
                    MessagingException x = null;
                    try {
                        String addr = addresses[i].getHostAddress();

                        // Precedence makes this two alternatives, primary relay port or submission
                        // relay port. When the outgoing port matches one of them, an address with
                        // a certain prefix or equal to one of QueueDrainer.serverNames fails
                        // before any connection is made.
                        if (context.primaryRelay != null &&
                                context.primaryRelay.port == port ||
                                context.submissionRelay != null &&
                                        context.submissionRelay.port == port) {
                            if (addr.startsWith(strings[7])) {
                                throw new MessagingException(strings[12] +
                                        rcptDomain + strings[0] + site + strings[17] +
                                        addr + strings[27]);
                            }

                            for (int k = 0; k < QueueDrainer.serverNames.length; ++k) {
                                if (addr.equals(QueueDrainer.serverNames[k])) {
                                    throw new MessagingException(strings[28] +
                                            site + strings[17] + addr +
                                            strings[22] + port + strings[10]);
                                }
                                if (returnout) break;
                            }
                        }

                        //  Format the message to be logged...

                        StringBuffer buff = new StringBuffer();
                        // connectionInfo combines envelope id, site, address and recipients; it
                        // stays in a field so the constructor's error log can name the last
                        // connection tried.
                        buff.append(envelope.getId()).append(strings[26]).append(site).append(strings[6]).append(addr).append(strings[34]).append(Arrays.asList(addrs));
                        connectionInfo = buff.toString();

                        log.logMessageAt(152, strings[25] + connectionInfo);

                        // One session property is set from the return path before every
                        // connection; with no return path a fixed value is used instead.
                        Properties props = session.getProperties();
                        MailAddress returnP = envelope.getReturnPath();

                        if (returnP == null) {
                            props.put(strings[1], strings[21]);
                            if (returnout) {
                                returnP = envelope.getReturnPath();
                                props.put(strings[1], returnP.toString());
                            }
                        } else
                            props.put(strings[1], returnP.toString());
                        // currentHost is set just before connecting, so a later notice can name
                        // the host that failed.
                        Transport transport = null;
                        //  try to create session transport to host...
                        currentHost = addr;
                        try {
                            try {
                                // Without a smart host the transport comes from a URL built on the
                                // address; with one, a named transport connects to the address on
                                // the chosen port, passing credentials only when authenticated.
                                if (smartHost == null) {
                                    URLName urlname = new URLName(strings[14] + addr);
                                    transport = session.getTransport(urlname);
                                    transport.connect();
                                } else {
                                    transport = session.getTransport(strings[24]);
                                    if (authenticated)
                                        transport.connect(addr, port, username, password);
                                    if (!authenticated || returnout)
                                        transport.connect(addr, port, null, null);
                                }
                            } catch (MessagingException mx) {
                                // A connect failure is remembered, and continue moves to the next
                                // address; the finally block below still runs first.
                                log.logErrorMessageAt(151, strings[16] +
                                        connectionInfo, mx);
                                lastXcpt = mx;
                                if (!returnout)
                                    continue;
                            }

                            //  create MIME message from spool object and pass
                            //  in the addresses to deliver to.

                            transport.sendMessage(
                                    spoolMessage.createMimeMessage(session),
                                    addrs);
                        } finally {
                            // The spool message is released and the transport closed after every
                            // attempt, whether it succeeded or not; a close failure is only
                            // printed.
                            spoolMessage.release();
                            if (transport != null) {
                                //  Release socket, if any.
                                try {
                                    transport.close();
                                } catch (Throwable x2) {
                                    x2.printStackTrace();
                                }
                                transport = null;
                            }
                        }

                        // Logs a completed delivery with id, site, address, recipients, return
                        // path and length, before the loops are left.
                        log.logMessageAt(151, strings[5] +
                                envelope.getId() +
                                strings[29] +
                                site + strings[6] + addr + strings[2] +
                                Arrays.asList(addrs).toString() + strings[4] +
                                envelope.getReturnPath() + strings[36] +
                                spoolMessage.remainingLength() + strings[18]);

                        delivered = true;
                        lastXcpt = null;

                        break deliveryLoop;
                    } catch (MessagingException mx) {
                        log.logErrorMessageAt(151, strings[16] +
                                connectionInfo, mx);
                        // Three conditions count as transient: a chained IOException, or a message
                        // starting with either of two fixed prefixes. Then the error is kept and
                        // the next address is tried; any other failure is rethrown and ends
                        // delivery for every site.
                        x = mx;
                    }

                    //  On a transient error remember it and try the next
                    //  address; otherwise give up.

                    if (x.getNextException() != null &&
                            x.getNextException() instanceof IOException ||
                            StringUtils
                                    .nullToEmpty(x.getMessage()).startsWith(strings[19]) ||
                            StringUtils
                                    .nullToEmpty(x.getMessage()).startsWith(strings[8])) {
                        lastXcpt = x;
                    } else {
                        throw x;
                    }
                    if (returnout)
                        throw x;
                    if (returnout) break;
                }
                if (returnout) break;
            }

            // When every site and address failed, only the last recorded error is thrown; errors
            // from earlier sites are overwritten.
            if (lastXcpt != null) {
                throw lastXcpt;
            }
        } catch (SendFailedException sfx) {
            //  drop the recipients that already got the message
            if (sfx.getValidSentAddresses() != null) {
                // Recipients that already received the message are removed from the envelope. The
                // removal relies on a freshly parsed MailAddress being equal to the stored one; an
                // address that fails to parse is printed and left in place.
                Address sent[] = sfx.getValidSentAddresses();
                Collection recipients = envelope.getRecipients();
                for (int i = 0; i < sent.length; i++) {
                    try {
                        recipients.remove(new MailAddress(sent[i].toString()));
                    } catch (ParseException px) {
                        px.printStackTrace();
                    }
                    if (returnout) break;
                }
            }
            // The permanence verdict is taken before rethrowing, so the constructor knows whether
            // to retry.
            permanentFailure = !isTransientError(sfx);
            throw sfx;
        } catch (MessagingException mx) {
            permanentFailure = !isTransientError(mx);
            throw mx;
        }
    }

    /**
     * Pipe a message to fax delivery script.
     */
    private void pipeThroughCommand(MailAddress forwardPath) throws Exception {
        //  When pipe-only is configured, refuse to pipe messages of any other kind.

        if (context.pop3Server.pipeOnly &&
                !envelope.getKind().equals(strings[64])) {
            // With pipe-only configured, a message of any other kind is refused. This
            // SendFailedException reaches deliver's catch, where isTransientError decides whether
            // it is permanent.
            log.logMessageAt(3, strings[74] +
                    envelope.getKind() + strings[78] + envelope.getReturnPath() + strings[81]);
            throw new SendFailedException(strings[73]);
        }

        String temp = context.pop3Server.pipeCommand;

        String[] command = null;

        InputStream mime = null;
        try {
            // The configured command passes through a text substitution before MessageFormat
            // parses it.
            temp = StringUtils.replaceAll2(temp, strings[77], strings[72]);

            MessageFormat fmt = new MessageFormat(temp);
            String domain = forwardPath.getDomain();
            // The fax suffix is cut from the end of the domain; for example, a 12-character domain
            // with a 4-character suffix leaves its first 8 characters as argument {0}.
            int suflen = context.pop3Server.faxSuffix.length();
            domain = domain.substring(0, domain.length() - suflen);
            // temp is the whole command formatted at once; it is used only for the log line below.
            temp = fmt.format(new Object[]{domain},
                    new StringBuffer(), null).toString();

            //  split the configured command into its arguments first, so the
            //  domain always stays within the argument it is placed in
            StringTokenizer st = new StringTokenizer(context.pop3Server.pipeCommand);
            // Each whitespace-separated token gets the same substitution and formatting on its
            // own, and becomes one element of the argument array.
            command = new String[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                String part = StringUtils.replaceAll2(st.nextToken(), strings[77], strings[72]);
                command[i] = new MessageFormat(part).format(new Object[]{domain},
                        new StringBuffer(), null).toString();
            }

            context.logInfo(151, strings[80] +
                    domain + strings[47] +
                    envelope.getReturnPath() + strings[79] + temp);
        } catch (Throwable t1) {
            // Any failure while building the command is logged with the raw configured command and
            // wrapped.
            context.logError(151, strings[82] +
                    context.pop3Server.pipeCommand);
            throw new WrappedException2(t1);
        }
        try {
            // The array form of exec runs the program directly, with no shell, and each element is
            // one argument.
            Process proc = Runtime.getRuntime().exec(command);

            // The process's standard output is handed to a separate thread while this thread
            // writes the message to the process's input.
            Thread t = new StreamPumpThread(proc.getInputStream());
            t.start();

            OutputStream pipe = proc.getOutputStream();

            mime = spoolMessage.openStream();
            StreamCopier.getInstance().copyBuffered(mime, pipe);

            // Closing the input tells the command the message has ended; a command that reads
            // until end of input would otherwise never exit, and waitFor would never return.
            pipe.close();
            int result = proc.waitFor();

            context.logInfo(151, strings[76]);
            // A non-zero exit status counts as a failed delivery.
            if (result != 0) {
                throw new SendFailedException(
                        strings[75] +
                                result);
            }
        } catch (Throwable x) {
            // Every failure, including a non-zero exit, becomes a SendFailedException with one
            // fixed message, so the exit status appears only in the log.
            log.logErrorMessageAt(0, strings[71], x);
            throw new SendFailedException(strings[71]);
        } finally {
            // The message stream is closed here because the copy above may have thrown before it
            // finished.
            if (mime != null) {
                try {
                    mime.close();
                } catch (IOException x) {
                    AbstractLogger.getInstance().logErrorAt(0, x);
                }
            }
        }
    }

    /**
     * Queue the message for another delivery attempt, notifying the
     * sender on the first failure.
     */
    private void retryOrSpool(Throwable error) throws Exception {
        boolean returnout = MailServer.breakLoops;
        // With spoolOnFailure set, the message is saved again as a new entry and the method
        // returns without notifying or renumbering.
        if (spoolOnFailure) {
            cache.saveEntry(2, spoolMessage.getInfo(),
                    spoolMessage.openStream());
            if (!returnout)
                return;
        }
        // A delay notice goes out only when the sequence is 0, so the sender hears once, at the
        // first failure, and not on every retry.
        if (cache.getSequence(messageFile) == 0)
            sendNotification(strings[83],
                    strings[84],
                    error, true /* retrying */);

        // Renumbering the file into the store schedules the next attempt; if it throws, the
        // constructor falls back to reportFailure.
        cache.renumberInto(messageFile, 2);
    }

    /**
     * Notify the sender that the message could not be delivered.
     */
    private void reportFailure(Throwable error) {
        // Sent when retries are used up or the failure is permanent; it uses the non-retrying
        // subject.
        sendNotification(strings[86],
                strings[85],
                error, false /* not retrying */);
    }

    /**
     * Construct a short description of the error condition.
     */
    private String describeError(Throwable x) {

        // With no message the class name alone is returned. Otherwise the message is prefixed with
        // the class name, except for a SpoolException, whose message is used as is.
        String msg = x.getMessage();
        if (msg == null) {
            msg = x.getClass().getName();
            if (!MailServer.breakLoops)
                return msg;
        }
        if (!(x instanceof SpoolException))
            msg = x.getClass().getName() + strings[0] + msg;

        return msg;
    }

    /**
     * Send a delivery status report back to the return path, including
     * the start of the original message.
     */
    private void sendNotification(String subj, String abstr,
                                  Throwable error, boolean retrying) {
        boolean returnout = MailServer.breakLoops;
        // Two boolean settings, both true by default: the first turns off every notice, the second
        // only retry notices. A suppressed notice is only logged, with the return path.
        if (!context.getProperties().getBoolean(
                strings[52],
                true) || retrying && !context.getProperties().getBoolean(
                strings[46],
                true)) {
            String destStr = strings[63];
            try {
                // The fallback text stays if there is no return path or converting it throws.
                destStr = envelope.getReturnPath().toInternetAddress().toString();
            } catch (Throwable x) {
            }
            log.logMessageAt(152,
                    strings[59] +
                            destStr + strings[44]);
            return;
        }
        MailAddress dest = envelope.getReturnPath();

        // A message with a null or empty return path never produces a notice.
        if (dest == null || dest.toString().length() == 0) {
            return;
        }
        // The notice body is collected in memory and becomes the text of a new MIME message
        // further down.
        StringWriter out = new StringWriter();
        PrintWriter pout = new PrintWriter(out, true);

        pout.println(strings[58] +
                context.host.getApplicationName() + strings[60] + context.hostName + "");
        pout.println(subj);

        pout.println(abstr);

        pout.println(strings[48]);

        // Lists the envelope's current recipients, which after a partial send no longer include
        // those already served.
        for (Iterator iter = envelope.getRecipients().iterator(); iter.hasNext(); ) {
            pout.println(iter.next());
            if (returnout) break;
        }
        pout.println();
        pout.println(strings[49]);

        if (error instanceof MessagingException) {
            Throwable inner = error;
            // Walks the chain of nested exceptions, stopping at the first exception that is not a
            // MessagingException or at one with nothing chained.
            while (inner instanceof MessagingException) {
                Throwable newtemp =
                        ((MessagingException) inner).getNextException();
                if (newtemp == null)
                    break;
                inner = newtemp;
                if (returnout) break;
            }
            String xcpt = inner.getMessage();

            // The explanation depends on the innermost error type; for a send failure, the host
            // tried last and the server's reply text from getErrorText are shown.
            if (inner instanceof SendFailedException) {
                pout.println(strings[53] +
                        StringUtils.nullToEmpty(currentHost) +
                        strings[66] +
                        getErrorText((SendFailedException) inner));
            } else if (inner instanceof UnknownHostException) {
                pout.println(strings[69] + xcpt);
                pout.println(strings[61]);
            } else if (inner instanceof ConnectException) {
                String msg = strings[50];
                if (currentHost != null)
                    msg += strings[62] + StringUtils.nullToEmpty(currentHost) + "";
                pout.println(msg);
            } else if (inner instanceof SocketException) {
                pout.println(strings[39] + xcpt);
            } else {
                pout.println(xcpt);
                // One specific error message gets an extra explanatory line.
                if (strings[51].equals(xcpt))
                    pout.println(
                            strings[56]);
            }
        } else {
            // A non-messaging error is described by this class's name and the error's message.
            pout.println(strings[57] +
                    this.getClass().getName() + strings[68] + error.getMessage() + "");
        }
        pout.println();
        pout.println(strings[70]);

        InputStream rdr = null;
        try {
            // Only the first read of the original is quoted, at most 2048 characters; a single
            // read may return fewer.
            char buf[] = new char[2048];
            rdr = spoolMessage.openStream();
            InputStreamReader isr = new InputStreamReader(rdr);
            int count = isr.read(buf);
            isr.close();
            rdr.close();
            pout.write(buf, 0, count);

            // Each value of one header of the original is added to the notice as a header line
            // with a fixed prefix.
            String refs[] = spoolMessage.createMimeMessage(session).getHeader(strings[65]);
            MimeMessage msg = new MimeMessage(session);
            // The notice's sender is built from a fixed local part and the server's default
            // domain, and its sole recipient is the return path.
            msg.setFrom(new InternetAddress(strings[40] +
                    context.getDefaultDomain()));
            msg.addRecipient(MimeMessage.RecipientType.TO,
                    dest.toInternetAddress());

            msg.setSentDate(new Date());
            msg.addHeaderLine(strings[43]);

            if (refs != null) {
                for (int i = 0; i < refs.length; i++) {
                    String ref = refs[i];
                    msg.addHeaderLine(strings[55] + ref);
                    if (returnout) break;
                }
            }
            // The spool message is released once the original has been read and parsed.
            spoolMessage.release();

            msg.setText(out.getBuffer().toString());
            // Retry notices get an extra suffix on the subject.
            String subject = strings[45];
            if (retrying)
                subject += strings[67];
            msg.setSubject(subject);

            //  first save as a MIME written to a byte[]

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The notice is serialized to bytes so it can be stored like any incoming message.
            msg.writeTo(bout);
            byte bin[] = bout.toByteArray();
            ByteArrayInputStream bais =
                    new ByteArrayInputStream(bin);

            Collection rcpts = new ArrayList(1);
            rcpts.add(envelope.getReturnPath());
            // The notice envelope has a null sender, the original return path as its only
            // recipient, and the same kind value that pipeThroughCommand checks; it is saved to
            // the store for a later pass, not sent here.
            Envelope newEnvelope = new Envelope(settings.getId(),
                    null,
                    rcpts,
                    strings[41], strings[64]);

            //  save the message for the next pass
            this.cache.saveEntry(3, newEnvelope, bais);
            log.logMessageAt(151,
                    strings[54] +
                            newEnvelope.getId() + strings[47] + envelope.getId());
        } catch (Throwable x) {
            // A failure while building or saving the notice is only logged; handling of the
            // original message goes on.
            log.logTwo(151, 0, strings[42]);
            log.logErrorTwo(151, 0, x);
        }
        // Closes the stream again for the case where an exception interrupted the read before the
        // close above.
        if (rdr != null) {
            try {
                rdr.close();
            } catch (IOException x) {
                x.printStackTrace();
            }
            rdr = null;
        }
        // The queue manager is flushed after every notice attempt that passed the two early
        // returns above.
        context.queueManager.flush();
    }

    /**
     * Decide whether a delivery failure is worth retrying.
     */
    private boolean isTransientError(Exception mx) {
        // An SMTP reply starting with 5 and two digits, such as 550, is permanent; with any valid
        // address left unsent, the failure is transient.
        if (mx instanceof SendFailedException) {
            String msg = mx.getMessage();
            if (msg != null && msg.length() >= 3 &&
                    msg.charAt(0) == '5' &&
                    Character.isDigit(msg.charAt(1)) &&
                    Character.isDigit(msg.charAt(2))) {
                //  errmsg was 5xx, permanent error
                return false;
            }

            //  if there's at least one unsent address, this is
            //  transient

            Address unsent[] =
                    ((SendFailedException) mx).getValidUnsentAddresses();

            if (unsent != null && unsent.length > 0) {
                return true;
            }
        }

        // A message starting with the same prefix deliver treats as transient, or equal to the
        // text sendNotification explains specially, means try again later.
        if (mx instanceof MessagingException) {
            MessagingException ex = (MessagingException) mx;
            String errmsg = ex.getMessage();

            if (errmsg != null &&
                    (errmsg.startsWith(strings[19])
                            || errmsg.equals(strings[51]))) {
                // try again later...
                return true;
            }

            // When an exception is chained, it alone decides; for example, a chained
            // ConnectException is an IOException and so is transient.
            Exception next = ex.getNextException();
            if (next != null)
                return isTransientError(next);

            //  the simplest method is to check the SMTP result...
            //  Get the first character and test for 4xx.

            if (errmsg != null && errmsg.length() >= 3 &&
                    errmsg.charAt(0) == '4' &&
                    Character.isDigit(errmsg.charAt(1)) &&
                    Character.isDigit(errmsg.charAt(2))) {
                // With nothing chained, a 4xx reply such as 421 is transient; any other messaging
                // error is permanent.
                return true;
            }
            if (!MailServer.breakLoops) return false;
        }

        // Plain I/O, lookup and connection errors are treated as transient.
        if (mx instanceof IOException || mx instanceof UnknownHostException ||
                mx instanceof ConnectException) {
            return true;
        }

        return false;
    }

    /**
     * Look up a domain in our local table of domains.
     *
     * @param domain The domain to look up.
     * @return true if there is a specific mapping for this
     * domain.
     */
    private boolean hasLocalMapping(String domain) {
        // Domains are looked up lower-cased, so mixed-case recipient domains match the alias
        // table.
        if (context.pop3Server.aliases.get(
                domain.toLowerCase()) != null)
            return true;
        return false;
    }

    /**
     * Return a list of mail receivers for the specified
     * recipient.  If there is a local mapping, then return
     * that; if the smartHost property is set, return that;
     * if both are not set, perform a dns lookup.
     */
    private Collection resolveRecipients(String rcptDomain) {

        //  If there's an explicit address mapping for this
        //  domain, then return it...

        Collection sites = (Collection)
                context.pop3Server.aliases.get(rcptDomain.toLowerCase());

        // An alias entry wins even when a forwarding rule has set smartHost.
        if (sites != null)
            return sites;
        if (this.smartHost != null)
            return Collections.singleton(this.smartHost);
        DnsResolver lookup = MailServer.getInstance().serverConfig;

        // The DNS lookup goes through the static DnsResolver.lookup, and its result may be empty;
        // deliver handles the empty case.
        return DnsResolver.lookup(rcptDomain);
    }

    /**
     * Prefers the innermost chained exception's text, then a message starting with three digits
     * such as 421, and otherwise the plain message.
     */
    private String getErrorText(Exception mx) {
        if (mx instanceof SendFailedException) {
            SendFailedException sfx = (SendFailedException) mx;


            Exception txcp = sfx.getNextException();
            if (txcp != null)
                return getErrorText(txcp);

            String msg = sfx.getMessage();
            if (msg != null && msg.length() >= 3 &&
                    Character.isDigit(msg.charAt(0)) &&
                    Character.isDigit(msg.charAt(1)) &&
                    Character.isDigit(msg.charAt(2))) {
                return msg;
            }
            if (MailServer.breakLoops)
                return getErrorText(txcp);
        }
        return mx.getMessage();
    }

    /**
     * Routing state chosen in the constructor: when authenticated is true, deliver passes username
     * and password to connect, and CredentialAuthenticator returns the same values.
     */
    private boolean authenticated;
    /**
     * Null until the first address attempt; the constructor then logs the envelope id instead.
     */
    private String connectionInfo;
    private String currentHost;

    /**
     * 25 for direct delivery, otherwise the rule's or smart host's port; deliver compares it with
     * this server's relay ports.
     */
    private int port;

    private String username;
    private String password;
    /**
     * Null means direct delivery through a per-address URL; otherwise a named transport connects
     * to each resolved address.
     */
    private String smartHost;

    /**
     * Shared by all tasks; compared with the spool sequence to decide between requeueing and a
     * final failure report.
     */
    static int maxRetries;
    static String localName;

    /**
     * Converts the text to a char array; text shorter than two characters also has its first
     * character XORed with 0x1c before decoding.
     */
    private static char[] toChars(String ac) {
        char ac1[] = ac.toCharArray();
        if (ac1.length < 2)
            ac1[0] = (char) (ac1[0] ^ 0x1c);
        return ac1;
    }

    /**
     * XORs each character in place with one of five keys chosen by index mod 5; for example index
     * 6 gives 6 % 5 = 1, so key 0x61. The result is interned.
     */
    private static String decodeString(char ac[]) {
        for (int i = 0; i < ac.length; i++) {
            char c = ac[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 0x32);
                    break;

                case 1:
                    c = (char) (c ^ 0x61);
                    break;

                case 2:
                    c = (char) (c ^ 0x67);
                    break;

                case 3:
                    c = (char) (c ^ 0xc);
                    break;

                default:
                    c = (char) (c ^ 0x1c);
                    break;
            }
            ac[i] = c;
        }

        return (new String(ac)).intern();
    }

    private class CredentialAuthenticator extends Authenticator {
        /**
         * Reads the outer instance's username and password at the moment the session asks, so it
         * returns whatever the constructor set.
         */
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }


    }

    /**
     * Indexed throughout the class for log texts, property keys and notice text; it is filled once
     * when the class loads.
     */
    private static String[] strings;

    static {
        // Each entry is decoded by decodeString when the class loads, before any task can run.
        strings = new String[]
                {
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
                        decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars(""))
                };
    }
}
