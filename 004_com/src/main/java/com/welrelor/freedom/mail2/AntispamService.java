/*
 * Runs a mail antispam service inside a server lifecycle. It checks message text for listed hosts,
 * checks client addresses against DNS block lists and a table of address first-seen times, and
 * scores and trains a classifier. init builds the host finder and runs a configuration listener
 * once, then registers it. The listener refreshes the cached setting fields that every check
 * reads. Learning sets the needsSave and needsTraining flags, which the timer tasks and destroy
 * consume. Each check returns null to mean no rejection whenever licensing, configuration or an
 * exemption rules it out.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.mail.delivery.DnsResolver;
import com.welrelor.cache.ClassifierStore;
import com.welrelor.cache.HostNameFinder;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.BitEncoder;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.HostNameMatcher;
import com.welrelor.util.InetAddressMatcher;
import com.welrelor.util.LogFacade;
import com.welrelor.util.NetworkAddresses;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtils;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.TimerTask;

/**
 * init publishes this object in the static instance field and as a context attribute under
 * serviceName, so getInstance returns null until init has run.
 */
public class AntispamService
        implements ServiceLifecycle {
    /**
     * A null value means classification and learning are off. propertiesUpdated creates it and
     * loadBayesData clears it again when loading fails.
     */
    private ClassifierStore bayesManager;
    private ServerContext serviceContext;
    /**
     * learnSpam and learnHam set this and saveBayesData clears it. destroy saves only while it is
     * true.
     */
    private boolean needsSave;
    /**
     * learnSpam and learnHam set this, and BayesTrainTask clears it after a successful update, so
     * retraining happens only when new examples have arrived.
     */
    private boolean needsTraining;
    public static final String serviceName = xorDecode(toXorChars(""));
    public static AntispamService instance;
    /**
     * When false, the SURBL, RBL and address-history checks log and return null, and
     * isBayesEnabled falls back to comparing the clock with expiryTime.
     */
    public static boolean licensed = true;
    public static String productName = xorDecode(toXorChars(""));
    public static String productVersion = xorDecode(toXorChars(""));
    public static boolean storedPrefEnabled;
    /**
     * Built once in init from two bundled resources and used only by checkSURBL.
     */
    private HostNameFinder surblChecker;
    private static final long oneHourMillis = 60L * 60L * 1000L;
    public static final String defaultDataPath = xorDecode(toXorChars(""));
    /**
     * propertiesUpdated fills this with HostNameMatcher entries from the whitelist subset. In
     * evaluateAddress, a match exempts the client from the history check.
     */
    private InetAddressMatcher[] rblServers;
    /**
     * Both values are minutes from configuration times 60000. The defaults of 10 and 1440 give
     * 600,000 ms and 86,400,000 ms, the bounds of the accepted age window.
     */
    private long minAgeMillis;
    private long maxAgeMillis;
    private boolean checksEnabled;
    private String rejectReply;
    private boolean stripLastOctet;
    /**
     * When true (the default), evaluateAddress accepts any client whose SPF check passed without
     * consulting the history.
     */
    private boolean spfPassOnly;
    /**
     * The static strings table is filled at class load, before these instance initializers index
     * it. The lookup binds the address key, the insert binds key and timestamp, and the stats
     * statement binds an age cutoff.
     */
    private SimpleQuery lookupStatement = new SimpleQuery(strings[1]);
    private SimpleUpdate insertStatement = new SimpleUpdate(strings[0]);
    private SimpleUpdate statsStatement = new SimpleUpdate(strings[2]);
    /**
     * This is epoch milliseconds, passed to RuntimeContext.checkFeature and compared with the
     * clock in isBayesEnabled.
     */
    public static long expiryTime = 1080781200000L
        ;
    private static String versionInfo = xorDecode(toXorChars(""));
    /**
     * Configuration keys and messages are looked up by position throughout the outer class, so
     * reordering entries silently changes every strings[n] reference.
     */
    private static String[] strings =
    { xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

    public ClassifierStore getBayesManager() {
        return bayesManager;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void init(ServerContext serviceContext) throws Exception {
        this.serviceContext = serviceContext;
        instance = this;
        serviceContext.setAttribute(serviceName, this);
        // Appends two BitEncoder-produced segments to versionInfo, each after a space.
        versionInfo = versionInfo + " " + BitEncoder.encodeBits(8070898716056810700L, 4, 0, 7) + ' '
                + BitEncoder.encodeBits(8070450535621476068L, 4, 97, 5);
        String reportsFileName = strings[17];
        Reader reportsFileReader = new InputStreamReader(
                serviceContext.getServletContext().getResourceAsStream(reportsFileName));
        if (reportsFileReader == null)
            throw new Exception(strings[16] + reportsFileName);
        String rblFileName = strings[14];
        Reader rblFileReader = new InputStreamReader(
                serviceContext.getServletContext().getResourceAsStream(rblFileName));
        if (reportsFileReader == null)
            throw new Exception(strings[16] + rblFileName);
        // Both readers are closed right after construction, so HostNameFinder has to consume them
        // in its constructor.
        surblChecker = new HostNameFinder(reportsFileReader, rblFileReader);
        reportsFileReader.close();
        rblFileReader.close();
        // The listener declares its own strings table, so every strings[n] inside it indexes that
        // twelve-entry table, not the outer one.
        ConfigListener propertiesListener = new ConfigListener() {
            private static String[] strings =
            { xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

            // Rejects a non-positive minimum age and requires the maximum to be at least the
            // larger of minimum+1 and 10. For example, minimum 10 needs a maximum of at least 11,
            // and minimum 3 gives 4, which is raised to 10.
            public void validate(TypedProperties serviceProps) throws Exception {
                TypedProperties antispam = serviceProps.subset(strings[9]);
                int minLimit = antispam.getIntDefault(strings[0], 10);
                if (minLimit <= 0)
                    throw new FreedomException(strings[10]);
                minLimit++;
                if (minLimit < 10)
                    minLimit = 10;
                if (antispam.getIntDefault(strings[2], 1440) < minLimit)
                    throw new FreedomException(strings[11] + minLimit);
            }

            // Creates and loads the classifier only on the first enable while none exists, so
            // later setting changes do not reload data. Disabling drops it, and a later re-enable
            // reloads from the file. When ConfigFlags.stopAtFirst is set, the classifier is
            // dropped again after loading and only the first whitelist entry is taken.
            public void propertiesUpdated() throws Exception {
                boolean stopAtFirst = ConfigFlags.stopAtFirst;
                if (serviceContext.getConfigStore().getBooleanDefault(strings[1], false)) {
                    if (bayesManager == null) {
                        bayesManager = new ClassifierStore();
                        loadBayesData(true);
                        if (stopAtFirst)
                            bayesManager = null;
                    }
                } else
                    bayesManager = null;
                TypedProperties spamsettings = serviceContext.getConfigStore()
                        .subset(strings[9]);
                checksEnabled = spamsettings.getBooleanDefault(strings[6], false);
                // The int minutes are widened by the long literal before multiplying, so large
                // values do not overflow int. For example, 1440 minutes gives 86,400,000 ms.
                minAgeMillis = spamsettings.getIntDefault(strings[0], 10) * 60000L;
                maxAgeMillis = spamsettings.getIntDefault(strings[2], 1440) * 60000L;
                TypedProperties whitelist = spamsettings.subset(strings[4]);
                Collection matchers = new ArrayList();
                // Matchers keep the sorted order of the whitelist values, which is the order
                // evaluateAddress tests them in.
                Enumeration i = whitelist.sortedPropertyValues();
                while (i.hasMoreElements()) {
                    String dns = (String) i.nextElement();
                    matchers.add(new HostNameMatcher(dns));
                    if (stopAtFirst)
                        break;
                }
                // The array store requires each HostNameMatcher to be an InetAddressMatcher, or
                // toArray throws ArrayStoreException.
                rblServers = (InetAddressMatcher[])
                matchers.toArray(new InetAddressMatcher[matchers.size()]);
                rejectReply = spamsettings.getStringDefault(strings[7], strings[3]);
                spfPassOnly = spamsettings.getBooleanDefault(strings[5], true);
                stripLastOctet = spamsettings.getBooleanDefault(strings[8], true);
            }

            // A one-character value has that character XORed once here. Longer values pass through
            // unchanged before xorDecode.
            private static char[] toXorChars(String value) {
                char[] chars = value.toCharArray();
                if (chars.length < 2)
                    chars[0] = (char)
                            (chars[0] ^ '6');
                return chars;
            }

            // XORs each character in place with one of five keys, chosen by position modulo 5. It
            // returns the interned result, so equal values share one String instance.
            private static String xorDecode(char[] chars) {
                for (int i = 0, n = chars.length; i < n; i++)
                    switch (i % 5) {
                        case 0:
                            chars[i] = (char)
                                    (chars[i] ^ 'q');
                            break;

                        case 1:
                            chars[i] = (char)
                                    (chars[i] ^ 'E');
                            break;

                        case 2:
                            chars[i] = (char)
                                    (chars[i] ^ '+');
                            break;

                        case 3:
                            chars[i] = (char)
                                    (chars[i] ^ 'O');
                            break;

                        case 4:
                            chars[i] = (char)
                                    (chars[i] ^ '6');
                            break;
                    }

                return (new String(chars)).intern();
            }

        };
        // Runs once before registration so that the setting fields are populated before any check
        // or timer can read them.
        propertiesListener.propertiesUpdated();
        PropertyService.registerPropertiesChangeListener(propertiesListener);
        // When the stored preference flag is on, the stored state named by strings[15] is applied
        // to ConnectionManager, if one exists.
        storedPrefEnabled = ConnectionManager.getSettings()
                .getBooleanDefault(CharUnpacker.unpackLowercase(3458764513820556864L) , false);
        if (storedPrefEnabled) {
            String storedContext = SettingsStore.instance.getStoredProperty(strings[15]);
            if (storedContext != null)
                ConnectionManager.applyStoredState(storedContext, false);
        }
        // Training runs every 4 hours (14,400,000 ms) after an equal delay, and saving runs daily
        // (86,400,000 ms). The stats task first runs after 5 minutes (300,000 ms), then every 10
        // minutes (600,000 ms).
        serviceContext.getTimer().schedule(new BayesTrainTask(this), 14400000L, 14400000L);
        serviceContext.getTimer().schedule(new BayesSaveTask(this), 86400000L, 86400000L);
        serviceContext.getTimer().schedule(new StatsUpdateTask(this), 300000L, 600000L);
    }

    public static AntispamService getInstance() {
        return instance;
    }

    /**
     * Saves only when learning has happened since the last save. Errors are reported rather than
     * thrown, so shutdown can continue.
     */
    public void destroy() {
        if (needsSave) {
            try {
                saveBayesData();
            } catch (Throwable e) {
                serviceContext.reportError(e);
            }
        }
    }

    /**
     * Runs before any learning, handing feature id 22 and expiryTime to RuntimeContext, which may
     * throw to stop training.
     */
    private void checkExpiry() throws Exception {
        RuntimeContext.checkFeature(22, expiryTime);
    }

    /**
     * Returns the host HostNameFinder reports in the message, or null when unlicensed, when
     * switched off by strings[26] (default on), or when nothing is found. Finder errors are logged
     * and also yield null.
     */
    public String checkSURBL(String messageText, String encoding)
            throws Exception {
        // license permitting, check message against SURBL
        String doctoredURI = null;
        if (!licensed) {
            LogFacade.log(149, strings[27]);
            return null;
        }
        if (serviceContext.getConfigStore().getBooleanDefault(strings[26], true))
            try {
                doctoredURI = surblChecker.findHost(messageText, encoding);
            } catch (Throwable e) {
                AbstractLogger.getInstance().logMessageException(140, strings[28], e);
            }
        return doctoredURI;
    }

    // license permitting, check client address against RBL
    public String checkRBL(String clientAddress) throws Exception {
        // Exempt hosts are tested before the license check, so they return null without logging.
        if (isExemptHost(clientAddress))
            return null;

        if (!licensed) {
            LogFacade.log(149, strings[5]);
            return null;
        }

        for (Enumeration i = serviceContext.getConfigStore()
                .suffixesWithPrefix(strings[7]);
             i.hasMoreElements();
        ) {
            String rblName = strings[7] + (String) i.nextElement();
            String reverseHost = serviceContext.getConfigStore()
                    .getProperty(rblName);
            try {
                String reversedAddress = NetworkAddresses
                        .reverseJoin(clientAddress, reverseHost);
                AbstractLogger.getInstance()
                        .logMessage(141, strings[6] + reversedAddress);
                String resolvedHost = DnsResolver
                        .resolveHost(reversedAddress);
                AbstractLogger.getInstance().logMessage(141, strings[9] + resolvedHost);
                return reverseHost;
            } catch (UnknownHostException e) {
                AbstractLogger.getInstance().logMessage(141, strings[8]);
            } catch (Throwable e) {
                AbstractLogger.getInstance().logMessageException(140, strings[4], e);
            }
            if (ConfigFlags.stopAtFirst)
                break;
        }
        return null;
    }

    // true when the user has no preference set or it matches the enabled value
    public boolean isAntispamEnabled(UserKey sender) throws Exception {
        // strings[25] is passed as the default. Only a null or a case-insensitive match with
        // strings[23] counts as enabled.
        String prefVal = PreferenceService.instance.getUserPreference(sender,
                strings[24], strings[25]);
        return prefVal == null || prefVal.equalsIgnoreCase(strings[23]);
    }

    public double classify(UserKey sender, String subject, String mailBody)
            throws Exception {
        // Returns 0.0 whenever isBayesEnabled is false, so callers must treat 0.0 as not scored as
        // well as not spammy.
        if (!isBayesEnabled())
            return 0.0D;
        // The body is markup-normalized and trimmed, while the subject reaches the classifier
        // unchanged.
        String text = TextUtils.normalizeMarkup(mailBody);
        text = text.trim();
        return bayesManager.classify(subject, text);
    }

    /**
     * checkExpiry and allowLearning may throw before anything is trained. The flags are set only
     * after trainSpam returns, so a failed training leaves them untouched.
     */
    public void learnSpam(UserKey sender, String subject, String body) throws Exception {
        checkExpiry();
        if (!allowLearning(sender))
            throw new FreedomException(strings[13]);
        bayesManager.trainSpam(subject, body);
        needsSave = true;
        needsTraining = true;
    }

    /**
     * Mirrors learnSpam with trainHam. The same checks run first, and the flags are set only after
     * success.
     */
    public void learnHam(UserKey sender, String subject, String body) throws Exception {
        checkExpiry();
        if (!allowLearning(sender)) {
            throw new FreedomException(strings[13]);
        } else {
            bayesManager.trainHam(subject, body);
            needsSave = true;
            needsTraining = true;
            return;
        }
    }

    public boolean allowLearning(UserKey sender) throws Exception {
        // The result of checkPermission is ignored, so a refusal can only surface as an exception
        // from this call.
        serviceContext.getServerConfig().forUser(sender)
                .checkPermission(strings[30]);
        return isBayesEnabled()
                && serviceContext.getConfigStore().getBooleanDefault(strings[29], true);
    }

    /**
     * Writes the classifier to the temp location, deletes the configured target, then renames the
     * temp file over it. A failed rename is only logged at level 0.
     */
    private void saveBayesData() throws Exception {
        if (isBayesEnabled()) {
            String targetFileName = serviceContext.getConfigStore().getString(strings[22]);
            AbstractLogger.getInstance().logMessage(133, strings[35] + targetFileName
                    + strings[39]);
            File tempDataFile = serviceContext.getTempDirectory();
            bayesManager.save(tempDataFile);
            File targetDataFile = new File(targetFileName);
            // The target is deleted first because File.renameTo may fail when the destination
            // already exists.
            targetDataFile.delete();
            if (!tempDataFile.renameTo(targetDataFile))
                AbstractLogger.getInstance().logMessage(0, strings[36] + tempDataFile.getAbsolutePath()
                        + strings[38] + targetFileName);
            AbstractLogger.getInstance().logMessage(133, strings[37] + targetFileName
                    + '\n' + bayesManager.getStats());
        }
        // Cleared even when the classifier is disabled, so destroy does not retry the save.
        needsSave = false;
    }

    /**
     * Creates missing parent directories, then copies the bundled resource strings[34] to the
     * target. Both streams are closed in finally, and close errors are ignored.
     */
    public void createDefaultDataFile(String targetFileName) throws Exception {
        File targetDataFile = new File(targetFileName);
        targetDataFile.getParentFile().mkdirs();
        OutputStream out = null;
        InputStream in = null;
        try {
            out = new FileOutputStream(targetDataFile);
            in = serviceContext.getServletContext().getResourceAsStream(
                    strings[34]);
            StreamCopier.getThreadInstance().copy(in, out);
        }
        finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                }
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * A missing file throws into the catch with success false, so it is logged at level 133, while
     * real load errors log at level 0. With logAndCreate, it writes the default file and retries
     * once with false, which bounds the recursion to one level. A second failure leaves
     * bayesManager null.
     */
    private void loadBayesData(boolean logAndCreate) throws Exception {
        String dataFileName = serviceContext.getConfigStore().getString(strings[22]);
        File dataFile = new File(dataFileName);
        boolean success = true;
        try {
            if (!dataFile.exists()) {
                success = false;
                throw new Exception(strings[21] + dataFileName);
            }
            bayesManager.load(dataFile);
            AbstractLogger.getInstance().logMessage(133, strings[20] + dataFileName +
                    '\n' + bayesManager.getStats());
            return;
        } catch (Throwable t) {
            String errorText = strings[18];
            if (logAndCreate)
                errorText = errorText + strings[19];
            AbstractLogger.getInstance().logMessageException(!success ? 133 : 0, errorText, t);
            if (logAndCreate) {
                createDefaultDataFile(dataFileName);
                loadBayesData(false);
                if (!ConfigFlags.stopAtFirst)
                    return;
            }
            // Reached when a retry is not allowed, or after the retry when ConfigFlags.stopAtFirst
            // is set.
            bayesManager = null;
        }
    }

    // license permitting, check client address against the recorded address history
    public String checkIpAddress(InetAddress clientAddress, boolean spfPassed)
            throws Exception {
        return evaluateAddress(clientAddress, spfPassed);
    }

    /**
     * Gates apply in order: checks disabled, unlicensed, SPF passed under spfPassOnly,
     * whitelisted. Only then is the history table consulted. A null return accepts the client, and
     * otherwise strings[31] plus rejectReply is returned.
     */
    private String evaluateAddress(InetAddress clientAddress, boolean spfPassed) throws Exception {
        boolean stopAtFirst = ConfigFlags.stopAtFirst;
        if (!checksEnabled)
            return null;
        
        if (!licensed) {
            LogFacade.log(149, strings[32]);
            return null;
        }
        
        if (spfPassOnly && spfPassed)
            return null;
        
        for (int i = 0; i < rblServers.length; i++) {
            if (rblServers[i].matches(clientAddress))
                return null;
            if (stopAtFirst)
                break;
        }

        String clientAddressKey = clientAddress.getHostAddress();
        if (stripLastOctet && clientAddress instanceof Inet4Address)
            clientAddressKey = clientAddressKey
                    .substring(0, clientAddressKey.lastIndexOf('.'));
        ResultSetSource statsQuery = lookupStatement.prepare();
        statsQuery.setString(1, clientAddressKey);
        ResultSet validStamps = statsQuery.queryResults();
        // accepted only when the address was first seen within the allowed age window;
        // an address not seen before is recorded
        recordAddress: {
            // Only the first row is read. The client is accepted only when its age lies strictly
            // between the bounds. With the defaults, an address first seen 5 minutes ago is
            // rejected, one seen 2 hours ago is accepted, and one seen 2 days ago is rejected.
            if (validStamps.next()) {
                long stamp = validStamps.getTimestamp(1).getTime();
                long age = System.currentTimeMillis() - stamp;
                if (age > minAgeMillis && age < maxAgeMillis)
                    return null;
                // The break skips the insert, so an existing row keeps its original stamp. An old
                // address stays rejected until StatsUpdateTask removes its row, after which it is
                // recorded afresh.
                if (!stopAtFirst)
                    break recordAddress;
            }

            // First contact: the address key is stored with the current time, and this connection
            // is rejected.
            RowCounter updateCount = insertStatement.prepare();
            updateCount.setString(1, clientAddressKey);
            updateCount.setLongAt(2, System.currentTimeMillis());
            updateCount.rowCount();
        }
        LogFacade.log(150, strings[33] + clientAddressKey);
        return strings[31] + rejectReply;
    }

    /**
     * Requires a loaded classifier, a license or an unexpired time, and the strings[3] switch
     * (default off).
     */
    public boolean isBayesEnabled() throws Exception {
        return bayesManager != null
                && (licensed || System.currentTimeMillis() < expiryTime)
                && serviceContext.getConfigStore().getBooleanDefault(strings[3], false);
    }

    /**
     * Exempt when the host equals strings[10] or starts with strings[12] or strings[11]. A null
     * hostName throws NullPointerException.
     */
    private boolean isExemptHost(String hostName) {
        return hostName.equals(strings[10]) || hostName.startsWith(strings[12]) || hostName.startsWith(strings[11]);
    }

    /**
     * True only when the history check is on and SPF-passing clients bypass it.
     */
    public boolean forceSPFPassCheck() {
        return checksEnabled && spfPassOnly;
    }

    /**
     * This outer pair uses its own XOR keys, distinct from the listener's and BayesSaveTask's
     * pairs.
     */
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2)
            chars[0] = (char)
                    (chars[0] ^ 30);
        return chars;
    }

    private static String xorDecode(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++)
            switch (i % 5) {
                case 0:
                    chars[i] = (char)
                            (chars[i] ^ 30);
                    break;

                case 1:
                    chars[i] = (char)
                            (chars[i] ^ 46);
                    break;

                case 2:
                    chars[i] = (char)
                            (chars[i] ^ '#');
                    break;

                case 3:
                    chars[i] = (char)
                            (chars[i] ^ 107);
                    break;

                case 4:
                    chars[i] = (char)
                            (chars[i] ^ 30);
                    break;
            }

        return (new String(chars)).intern();
    }

    /**
     * Holds the service to reach its private fields. It calls update only when enabled and new
     * examples exist, and clears needsTraining only after update succeeds.
     */
    private static class BayesTrainTask extends TimerTask {
        private final AntispamService service;

        public void run() {
            try {
                if (service.isBayesEnabled() && service.needsTraining) {
                    service.bayesManager.update();
                    service.needsTraining = false;
                }
            } catch (Throwable e) {
                service.serviceContext.reportError(e);
            }
        }

        private BayesTrainTask(AntispamService service) {
            this.service = service;
        }

    }

    /**
     * Runs whenever the classifier is enabled, even without needsSave. The limit is reapplied from
     * configuration (default 50000) before each save.
     */
    private static class BayesSaveTask extends TimerTask {
        private final AntispamService service;
        /**
         * Decoded by this class's own helper pair, which uses different keys from the outer pair.
         */
        private static String limitKey = xorDecode(toXorChars(""));

        public void run() {
            try {
                if (service.isBayesEnabled()) {
                    service.bayesManager.setLimit(service.serviceContext.getConfigStore().getIntDefault(limitKey, 50000));
                    service.saveBayesData();
                }
            } catch (Throwable e) {
                service.serviceContext.reportError(e);
            }
        }

        private static char[] toXorChars(String value) {
            char[] chars = value.toCharArray();
            if (chars.length < 2)
                chars[0] = (char)
                        (chars[0] ^ 19);
            return chars;
        }

        private static String xorDecode(char[] chars) {
            for (int i = 0, n = chars.length; i < n; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] = (char)
                                (chars[i] ^ 28);
                        break;

                    case 1:
                        chars[i] = (char)
                                (chars[i] ^ 117);
                        break;

                    case 2:
                        chars[i] = (char)
                                (chars[i] ^ 36);
                        break;

                    case 3:
                        chars[i] = (char)
                                (chars[i] ^ 76);
                        break;

                    case 4:
                        chars[i] = (char)
                                (chars[i] ^ 19);
                        break;
                }

            return (new String(chars)).intern();
        }

        private BayesSaveTask(AntispamService service) {
            this.service = service;
        }

    }

    /**
     * Passes now minus maxAgeMillis to statsStatement, bracketed by setState(2) and shutdown. With
     * the default window, the cutoff is 86,400,000 ms ago, which matches the upper bound used in
     * evaluateAddress.
     */
    private static class StatsUpdateTask extends TimerTask {
        private final AntispamService service;

        public void run() {
            try {
                service.serviceContext.setState(2);
                RowCounter purgeCount = service.statsStatement.prepare();
                purgeCount.setLongAt(1, System.currentTimeMillis() - service.maxAgeMillis);
                purgeCount.rowCount();
                service.serviceContext.shutdown();
            } catch (Throwable e) {
                // restart is attempted before the original error is reported. A restart failure is
                // reported on its own, so the first error is still reported after it.
                try {
                    service.serviceContext.restart();
                } catch (Throwable f) {
                    service.serviceContext.reportError(f);
                }
                service.serviceContext.reportError(e);
            }
        }

        private StatsUpdateTask(AntispamService service) {
            this.service = service;
        }

    }

}
