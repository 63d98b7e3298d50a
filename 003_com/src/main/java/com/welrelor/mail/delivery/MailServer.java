/*
 * Builds a mail service from one MailServerHost and keeps the single running instance in a static
 * field. The first construction reads the host's properties, creates the file store, DNS resolver
 * and local address list, then the core handler with its scanners, and, as properties allow, relay
 * listeners sharing one relay handler and gateway listeners sharing one gateway handler. shutdown
 * wakes each scanner and stops each listener that was built, while loadSettings re-reads settings
 * and pushes them to the existing handlers. The remaining methods forward checks to the host or
 * the store, or wrap the logger.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.delivery.io.MailAddress;
import com.welrelor.mail.delivery.io.SpoolMessage;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class MailServer {

    OutboxScanner smtpServer;
    QueueDrainer pop3Server;
    StatsReporter imapServer;
    MailListener primaryRelay; // default port 25
    MailListener submissionRelay; // default port 587
    SslMailListener remoteDelivery;
    PlainListener httpGateway;
    TlsListener xmlRpcServer;
    SpoolScanner queueManager;

    public FileCache messageStore;
    MailServerHost host;
    DnsResolver serverConfig;

    public String hostName;
    public String localDomain;
    int maxThreads;
    boolean gatewaysEnabled;
    boolean relayEnabled;
    /**
     * Set during the first construction and never replaced afterwards; getInstance returns null
     * before that.
     */
    private static MailServer instance;
    private AbstractLogger logger;
    private String localDomains[]; // each IP address is treated like a domain hostname
    private boolean authRequired;
    private boolean strictMode;

    public final static int LOG_CORE = 149;
    public final static int LOG_SMTP = 150;
    public final static int LOG_DELIVERY = 151;
    public final static int LOG_SCANNING = 152;
    public final static int LOG_QUEUE = 156;
    public final static int LOG_CONFIG = 142;
    public final static int LOG_NETWORK = 148;
    /**
     * Starts false; when it is true, each loop in these classes that reads it exits after its
     * first pass.
     */
    public static boolean breakLoops;
    /**
     * Built once at class load by passing each literal through toXorChars and then decodeString;
     * other code reads entries by position, so their order must be kept.
     */
    private static String[] encodedStrings = {decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
    };

    public MailServer(MailServerHost host) throws Exception {
        // Only the first construction does any work; a later one leaves every field of the new
        // object unset and keeps the earlier instance.
        if (instance == null) {

            logger = AbstractLogger.getInstance();
            TypedProperties properties = host.getProperties();
            properties.setRequired(true);
            // Assigned before the components below are built, so getInstance already returns this
            // object while they are being constructed.
            instance = this;

            this.host = host;
            this.messageStore = new FileCache(properties);
            localDomains = IpAddresses.getLocalAddresses();
            serverConfig = new DnsResolver(properties);
            // Fills hostName, maxThreads, authRequired, strictMode and localDomain before any
            // handler or listener is created.
            applyProperties(properties);

            // When the properties leave these flags unset, gateway listeners default to off and
            // relay listeners to on.
            gatewaysEnabled = properties.isTrueOrDefault(encodedStrings[15], false);
            relayEnabled = properties.isTrueOrDefault(encodedStrings[19], true);

            Pop3Server coreHandler = new Pop3Server(encodedStrings[8], properties.getInt(encodedStrings[21]));
            // The spool scanner and the outbox scanner share one core handler, which is created
            // regardless of the relay and gateway flags.
            queueManager = new SpoolScanner(coreHandler, this, properties);

            smtpServer = new OutboxScanner(coreHandler, this, properties);
            pop3Server = new QueueDrainer(this, properties);
            imapServer = new StatsReporter(this, properties);

            if (relayEnabled) {

                // One relay handler is shared by the primary listener, the optional submission
                // listener and the SSL listener; the primary listener defaults to on.
                Pop3Server relayHandler = new Pop3Server(encodedStrings[10], properties.getInt(encodedStrings[7]));

                 if (properties.isTrueOrDefault(encodedStrings[13], true)) {
                int port = properties.getIntDefault(encodedStrings[17], 25);
                primaryRelay = new MailListener(relayHandler, this, port, properties);

                // The submission listener is considered only when the primary listener is enabled;
                // it defaults to off, and its port defaults to 587.
                if (properties.isTrueOrDefault(encodedStrings[14], false)) {

                    int submissionPort = properties.getIntDefault(encodedStrings[11], 587);
                    submissionRelay = new MailListener(relayHandler, this, submissionPort, properties);
                }

            }

            // The SSL listener depends only on relayEnabled and its own flag, not on whether the
            // primary listener was built.
            if (properties.isTrueOrDefault(encodedStrings[20], true)) {
                remoteDelivery = new SslMailListener(relayHandler, this, properties);
            }

        }

            // Both gateway listeners share one handler, and each defaults to on once gateways are
            // enabled.
            if (gatewaysEnabled) {

                Pop3Server gatewayHandler = new Pop3Server(encodedStrings[9], properties.getInt(encodedStrings[16]));

                 if (properties.isTrueOrDefault(encodedStrings[12], true)) {
                httpGateway = new PlainListener(this, properties, gatewayHandler);
            }

            if (properties.isTrueOrDefault(encodedStrings[18], true)) {
                xmlRpcServer = new TlsListener(this, properties, gatewayHandler);
            }

            }
        }
    }

    /**
     * Each scanner gets wakeUp and each listener is stopped only if it was built; every listener
     * type has its own stop method.
     */
    public void shutdown() {

        if (this.smtpServer != null) {
            this.smtpServer.wakeUp();
        }

        if (this.pop3Server != null) {
            this.pop3Server.wakeUp();
        }

        if (this.imapServer != null) {
            this.imapServer.wakeUp();
        }

        if (this.queueManager != null) {
            this.queueManager.wakeUp();
        }

        if (this.primaryRelay != null) {
            this.primaryRelay.stop4();
        }


         if (this.submissionRelay != null) {
            this.submissionRelay.stop4();
        }

        if (this.remoteDelivery != null) {
            this.remoteDelivery.stop4();
        }

        if (this.httpGateway != null) {
            this.httpGateway.stop2();
        }

        if (this.xmlRpcServer != null) {
            this.xmlRpcServer.stop3();
        }

    }

    public void tick() {

    }

    public static MailServer getInstance() {
        return instance;
    }

    /**
     * Re-reads the core settings first, then forwards the properties to whichever handlers were
     * created at startup; listeners that were never built are not created here.
     */
    public void loadSettings(TypedProperties properties) throws Exception {
        applyProperties(properties);
        applyHandlerSettings(properties);
    }

    private void applyProperties(TypedProperties properties) throws Exception {

        // The host name falls back from the property to the local machine name, and to a fixed
        // table entry when the name lookup throws.
        String hostName = properties.getStringChecked(encodedStrings[2], false);
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                hostName = encodedStrings[6];
            }

        }


        this.hostName = hostName;
        // Defaults are 100 threads, with authentication and strict mode both off.
        this.maxThreads = properties.getIntDefault(encodedStrings[5], 100);
        this.authRequired = properties.isTrueOrDefault(encodedStrings[1], false);
        this.strictMode = properties.isTrueOrDefault(encodedStrings[4], false);
        this.localDomain = properties.getStringDefault(encodedStrings[3], encodedStrings[0]);
    }

    private void applyHandlerSettings(TypedProperties properties) throws Exception {
        if (pop3Server != null) {
            pop3Server.applySettings(properties);
        }
        if (imapServer != null) {
            imapServer.loadInterval(properties);
        }
        if (this.primaryRelay != null) {
            primaryRelay.loadConfig(properties);
        }

         if (this.submissionRelay != null) {
            submissionRelay.loadConfig(properties);
        }

        if (remoteDelivery != null) {

            remoteDelivery.loadConfig(properties);
        }
    }

    /**
     * Writes the stream into a file named by prefix inside the store subdirectory chosen for
     * rcptto.
     */
    public void storeDirectMessage(String sender, String rcptto, InputStream inputStream, String prefix) throws Exception {

        List recipients = new ArrayList(1);
        recipients.add(new MailAddress(sender));

        File subdir = messageStore.getSubdir(rcptto);
        File file = new File(subdir, prefix);
        SpoolMessage.create(null, inputStream, file);
    }

    boolean isLocalAddress(String server, String localPart, boolean b) {
        return host.isLocalAddress(server, localPart, b);
    }

    /**
     * Exact, case-sensitive match against the local IP address strings read at startup; a null
     * domain throws NullPointerException.
     */
    boolean isLocalDomain(String domain) {

        for (int i = 0; i < localDomains.length; i++) {
            if (domain.equals(localDomains[i])) {
                return true;
            }
            if (breakLoops) {
                break;
            }
        }

        return false;
    }

    String getDefaultDomain() {
        return host.getDefaultDomain();
    }

    // logging functions

    void logInfo(int entry, String msg) {

        // logInfo and logDebug make the same logger call with the same arguments, so their output
        // is identical.
        logger.logMessageAt(entry, msg);
    }

    void logWarning(int entry, String msg) {

        logger.logTwo(entry, 3, msg);
    }

    void logDebug(int entry, String msg) {

        logger.logMessageAt(entry, msg);
    }

    void logException(int entry, String msg, Throwable t) {

        logger.logErrorMessageAt(entry, msg, t);
    }

    void logError(int entry, String msg) {

        logger.logTwo(entry, 0, msg);
    }

    /**
     * Logs the message and the throwable as two separate logger calls.
     */
    void logErrorException(int entry, String msg, Throwable t) {

        logger.logTwo(entry, 0, msg);
        logger.logErrorTwo(entry, 0, t);
    }

    public void deleteMessage(String messageId) throws Exception {
        this.messageStore.clearSubdir(messageId);
    }

    public boolean isVirusScanningEnabled() {
        return host.useVirusScanOrFiltering();
    }

    public TypedProperties getProperties() {
        return host.getProperties();
    }

    /**
     * Requires primaryRelay, which exists only when relaying and the primary listener are both
     * enabled; otherwise this throws NullPointerException. The host must equal one of its bind
     * addresses exactly.
     */
    public boolean isTrustedHost(String host) {

        String trustedInterfaces[] = primaryRelay.bindAddresses;

        for (int i = 0; i < trustedInterfaces.length; i++) {
            if (host.equals(trustedInterfaces[i])) {
                return true;
            }

            if (breakLoops) {
                break;
            }

        }

        return false;

    }

    public void purgeOlderThan(long date) throws Exception {
        this.messageStore.purgeOld(date);
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    boolean isStrictMode() {
        return strictMode;
    }

    /**
     * queueManager is created on every first construction, so this works whenever the instance was
     * initialized.
     */
    public void flushQueue() {
        this.queueManager.flush();
    }

    // first step of decoding the string table: single characters get a fixed xor
    private static char[] toXorChars(String s) {
        char[] cc = s.toCharArray();

        if (cc.length < 2) {
            cc[0] = (char) (cc[0] ^ 9);

        }
        return cc;
    }

    // second step: xor with a repeating five-character key
    private static String decodeString(char[] cc) {
        // Position i is xored with xorKey[i % 5], so positions 0 and 5 use the same key character;
        // intern makes equal results share one String object.
        int size = cc.length;

        if (size > 0) {
            char[] xorKey = {'>', 'W', 'G', 'm', 9};
            for (int i = 0; i < size; i++) {
                cc[i] = (char) (cc[i] ^ xorKey[i % xorKey.length]);
            }


        }

        return new String(cc).intern();
    }
}
