/*
 * Runs an hourly maintenance round over three kinds of records: UserDomain, CommunityManager and
 * UserAccount. init reads settings through propertiesUpdated and schedules ProcessTimerTask, which
 * calls process each hour. process runs only when the service is enabled and this node is the
 * cluster master. Each record kind then gets three query passes in a fixed order: a mail pass
 * bound to now plus retentionMillis, a pass that logs each row and sets status 2, and a pass bound
 * with 2L that logs and hands each row to the server config. All strings come from the static
 * strings table, and ConfigFlags.singlePass limits every pass to its first row.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.DbRecord;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.contactimport.TimeStamp;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.util.PropertySource;
import com.welrelor.util.Semaphor;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Acts as a ServiceLifecycle, driven by init and destroy, and as a ConfigListener, whose
 * propertiesUpdated refreshes the cached settings below.
 */
public class MaintenanceService implements ServiceLifecycle, ConfigListener {

    private Semaphor lock;
    /**
     * Set by propertiesUpdated as the configured day count times 86400000. It is added to the
     * current time to form the cutoff of the three mail passes.
     */
    private long retentionMillis;  // in milliseconds
    private String licenseTemplate;
    private String clientTemplate;
    private String deviceTemplate;
    private String subjectTemplate;
    private String bodyTemplate;
    /**
     * Set once in init. Every pass uses it for mail, logging, server config access and cluster
     * state, so nothing may run before init.
     */
    protected ServerContext context;
    private String dateTemplate;
    private Thread worker;
    /**
     * Loaded from configuration with a default of false. While it is false, process returns at
     * once and no pass runs.
     */
    private boolean enabled;
    /**
     * Assigned at the end of init, so it stays null until init has finished.
     */
    public static MaintenanceService instance;
    /**
     * Fixed-index text table for mail senders, log prefixes, config keys, date pattern and
     * placeholders. Code refers to entries only by index, such as strings[17].
     */
    private static String[] strings;
    /**
     * Decoded once in the static block and returned by getServiceName.
     */
    private static final String serviceName;

    static {
        // Each entry goes through toXorChars and then xorDecode. Array order fixes the index of
        // every entry, so reordering or inserting entries would shift every strings[n] lookup in
        // the class.
        String[] _string_array = new String[]{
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
        strings = _string_array;
        serviceName = xorDecode(toXorChars(""));
    }



    /**
     * Has no body. The hourly timer task is not cancelled here, so teardown leaves scheduling to
     * whatever owns the context timer.
     */
    public void destroy() throws Exception {
    }

    public MaintenanceService() {
        // This is the only place the lock is created, with argument true.
        lock = new Semaphor(true);
    }
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Order matters: context must be stored before propertiesUpdated, because that method reads
     * the config store through this.context.
     */
    public void init(ServerContext context) throws Exception {
        this.context = context;
        context.getConfigStore();
        propertiesUpdated();
        // Both the first delay and the period are 3600000 ms, which is one hour. The first round
        // therefore runs an hour after init, not right away.
        context.getTimer().schedule(new ProcessTimerTask(this), 3600000L, 3600000L);
        instance = this;
    }

    /**
     * UserDomain mail pass. Each row returned by the query gets a mail to the contact email of its
     * domain account. The subject is built from dateTemplate and the body from deviceTemplate,
     * both filled with the domain name and trial expiration. The row's change count is then
     * incremented.
     */
    private void sendExpiryAlerts() throws Exception {
        boolean p = ConfigFlags.singlePass;
        // Cutoff bound as the second parameter. For example, with retentionMillis = 604800000 (7
        // days) this is exactly one week ahead of now.
        long a = System.currentTimeMillis() + retentionMillis;
        // Each pass subclasses RangeQueryBase with its own query name and record factory.
        // createRecord decides the runtime type of the rows, which the loop casts back to
        // UserDomain. prepare() then returns the executor the parameters are bound to.
        QueryExecutor query = new RangeQueryBase() {
            private static String queryName = xorDecode(toXorChars(""));

            protected String getQuery() {
                return queryName;
            }

            protected DbRecord createRecord() throws Exception {
                return new UserDomain();
            }

            // Arrays shorter than two elements get their first char XORed with this class's extra
            // key. Longer input passes through unchanged to xorDecode.
            private static char[] toXorChars(String text) {
                char[] chars = text.toCharArray();
                if (chars.length < 2) chars[0] ^= 0x7f;
                return chars;
            }

            // XORs each char with one of five keys chosen by pos % 5. Position 7, for example,
            // uses the key of case 2. XOR is its own inverse, so the same routine both encodes and
            // decodes. The result is interned.
            private static String xorDecode(char[] chars) {
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 55;
                            break;
                        case 1:
                            key = 12;
                            break;
                        case 2:
                            key = 122;
                            break;
                        case 3:
                            key = 82;
                            break;
                        default:
                            key = 127;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                }
                return new String(chars).intern();
            }
        }.prepare();

        // Parameters are bound by 1-based position through i++, so their order must match the
        // placeholders of the named query.
        int i = 1;
        // First parameter is 1L in the mail and status passes and 2L in the removal passes.
        query.setLong(i++, 1L);
        query.setTimestamp(i++, a);
        // 31536000000 ms is 365 × 86400000, that is, 365 days. Every pass binds this same third
        // value.
        query.setTimestamp(i++, 31536000000L);
        Iterator iter = query.execute();
        while (iter.hasNext()) {
            UserDomain domain = (UserDomain) iter.next();
            domain.getName();
            // Sender-side arguments are strings[17] and strings[16]. The recipient is looked up
            // through the server config by domain id, not read from the domain record.
            context.sendMail(
                strings[17], strings[16], context.getServerConfig().getDomainAccount(domain.getId()).getContactEmail(),
                formatMessage(dateTemplate, domain.getName(), domain.getTrialExpiration()), formatMessage(deviceTemplate, domain.getName(), domain.getTrialExpiration())
            );
            // Runs only after sendMail returns normally. If sending throws, the exception leaves
            // the pass and this row is not counted.
            domain.incrementChangeCount();
            // With ConfigFlags.singlePass set, the loop stops after the first row, so each pass
            // handles at most one record.
            if (p) {
                break;
            }
        }
    }

    /**
     * UserDomain status pass bound to the current time. Each row is set to status 2 and logged
     * with the strings[1] prefix.
     */
    private void sendDeviceWarnings() throws Exception {
        boolean p = ConfigFlags.singlePass;
        QueryExecutor query = new RangeQueryBase() {
            private static String queryName = xorDecode(toXorChars(""));

            protected String getQuery() {
                return queryName;
            }

            protected DbRecord createRecord() throws Exception {
                return new UserDomain();
            }

            private static char[] toXorChars(String text) {
                char[] chars = text.toCharArray();
                if (chars.length < 2) chars[0] ^= 0x5b;
                return chars;
            }

            private static String xorDecode(char[] chars) {
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 78;
                            break;
                        case 1:
                            key = 44;
                            break;
                        case 2:
                            key = 75;
                            break;
                        case 3:
                            key = 2;
                            break;
                        default:
                            key = 91;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                }
                return new String(chars).intern();
            }
        }.prepare();
        int i = 1;
        query.setLong(i++, 1L);
        query.setTimestamp(i++, System.currentTimeMillis());
        query.setTimestamp(i++, 31536000000L);
        Iterator iter = query.execute();
        while (iter.hasNext()) {
            UserDomain domain = (UserDomain) iter.next();

            // change status
            domain.updateStatus(2);
            context.getLogger().log(133, strings[1] + domain.getName());
            if (p) {
                break;
            }
        }
    }

    /**
     * UserDomain pass bound with 2L and the current time. Each row is passed to saveSummary on the
     * server config and logged with the strings[18] prefix.
     */
    private void removeStaleDevices() throws Exception {
        boolean p = ConfigFlags.singlePass;
        QueryExecutor query = new RangeQueryBase() {
            private static String queryName = xorDecode(toXorChars(""));

            protected String getQuery() {
                return queryName;
            }

            protected DbRecord createRecord() throws Exception {
                return new UserDomain();
            }

            private static char[] toXorChars(String text) {
                char[] chars = text.toCharArray();
                if (chars.length < 2) chars[0] ^= 1;
                return chars;
            }

            private static String xorDecode(char[] chars) {
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 93;
                            break;
                        case 1:
                            key = 101;
                            break;
                        case 2:
                            key = 15;
                            break;
                        case 3:
                            key = 43;
                            break;
                        default:
                            key = 1;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                }
                return new String(chars).intern();
            }
        }.prepare();
        int i = 1;
        query.setLong(i++, 2L);
        query.setTimestamp(i++, System.currentTimeMillis());
        query.setTimestamp(i++, 31536000000L);
        Iterator iter = query.execute();
        while (iter.hasNext()) {
            UserDomain domain = (UserDomain) iter.next();
            context.getServerConfig().saveSummary(domain);
            context.getLogger().log(133, strings[18] + domain.getName());
            if (p) {
                break;
            }
        }
    }


    // decodes the obfuscated string constants of this class
    private static char[] toXorChars(String text) {
        // Variant for the class's own table with extra key 0x69. Only arrays shorter than two get
        // their first char changed.
        char[] chars = text.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x69;
        return chars;
    }

    /**
     * Same five-key cycle as the query classes but with this class's keys. It is used by the
     * static block for the strings table and serviceName.
     */
    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int pos = 0; length > pos; pos++) {
                int key;
                switch (pos % 5) {
                    case 0 :
                        key = 70;
                        break;
                    case 1 :
                        key = 112;
                        break;
                    case 2 :
                        key = 67;
                        break;
                    case 3 :
                        key = 81;
                        break;
                    default :
                        key = 105;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
        return new String(chars).intern();
    }

    /**
     * Builds a date string and fills a template. The locale comes from Messages' current tag, the
     * pattern is strings[19], and key is read as epoch milliseconds. Placeholder strings[21] is
     * replaced with recipient and strings[20] with the date. The formatter is created on every
     * call, so calls share no formatter state.
     */
    private String formatMessage(String message, String recipient, long key) {
        Locale l = Messages.toLocale(Messages.getLocaleTag());
        SimpleDateFormat dateFormat = new SimpleDateFormat(strings[19], l);
        String dateValue = dateFormat.format(new Date(key));
        // Replacement runs on the template passed in. Any placeholder missing from it leaves the
        // text unchanged for that step.
        message = TextUtils.replace(message, strings[21], recipient);
        message = TextUtils.replace(message, strings[20], dateValue);
        return message;
    }

    /**
     * UserAccount mail pass. The same contact email serves as both the recipient address and the
     * text for the strings[21] placeholder. Subject and body come from subjectTemplate and
     * bodyTemplate with the account's trial expiration time.
     */
    private void sendClientAlerts() throws Exception {
        boolean p = ConfigFlags.singlePass;
        long a = System.currentTimeMillis() + retentionMillis;
        QueryExecutor query = new RangeQueryBase() {
            private static String queryName = xorDecode(toXorChars(""));

            protected String getQuery() {
                return queryName;
            }

            protected DbRecord createRecord() throws Exception {
                return new UserAccount();
            }

            private static char[] toXorChars(String text) {
                char[] chars = text.toCharArray();
                if (chars.length < 2) chars[0] ^= 0x42;
                return chars;
            }

            private static String xorDecode(char[] chars) {
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 101;
                            break;
                        case 1:
                            key = 122;
                            break;
                        case 2:
                            key = 82;
                            break;
                        case 3:
                            key = 102;
                            break;
                        default:
                            key = 66;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                }
                return new String(chars).intern();
            }
        }.prepare();

        int i = 1;
        query.setLong(i++, 1L);
        query.setTimestamp(i++, a);
        query.setTimestamp(i++, 31536000000L);
        Iterator iter = query.execute();
        while (iter.hasNext()) {
            UserAccount client = (UserAccount) iter.next();
            String rcptName = client.getContactEmail();
            context.sendMail(
                strings[17], strings[16], rcptName,
                formatMessage(subjectTemplate, rcptName, client.getTrialExpirationTime()),
                formatMessage(bodyTemplate, rcptName, client.getTrialExpirationTime()));

            // Counts the mail only after sendMail has returned without throwing.
            client.incrementTrialCount();
            if (p) {
                break;
            }
        }
    }

    /**
     * UserAccount status pass bound to the current time. Each row is logged with the strings[6]
     * prefix and its contact email before setStatus(2).
     */
    private void sendClientWarnings() throws Exception {
        boolean p = ConfigFlags.singlePass;
        QueryExecutor query = new RangeQueryBase() {
            private static String queryName = xorDecode(toXorChars(""));

            protected String getQuery() {
                return queryName;
            }

            protected DbRecord createRecord() throws Exception {
                return new UserAccount();
            }

            private static char[] toXorChars(String text) {
                char[] chars = text.toCharArray();
                if (chars.length < 2) chars[0] ^= 0x74;
                return chars;
            }

            private static String xorDecode(char[] chars) {
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 120;
                            break;
                        case 1:
                            key = 88;
                            break;
                        case 2:
                            key = 98;
                            break;
                        case 3:
                            key = 29;
                            break;
                        default:
                            key = 116;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                }
                return new String(chars).intern();
            }
        }.prepare();
        int i = 1;
        query.setLong(i++, 1L);
        query.setTimestamp(i++, System.currentTimeMillis());
        query.setTimestamp(i++, 31536000000L);
        Iterator iter = query.execute();
        while (iter.hasNext()) {
            UserAccount client = (UserAccount) iter.next();
            context.getLogger().log(133, strings[6] + client.getContactEmail());
            client.setStatus(2);
            if (p) {
                break;
            }
        }
    }

    /**
     * UserAccount pass bound with 2L. Each row is logged with the strings[3] prefix before it is
     * removed through the server config. The log line is written before removal, so it appears
     * even if remove throws.
     */
    private void removeStaleClients() throws Exception {
        boolean p = ConfigFlags.singlePass;
        QueryExecutor query = new RangeQueryBase() {
            private static String queryName = xorDecode(toXorChars(""));

            protected String getQuery() {
                return queryName;
            }

            protected DbRecord createRecord() throws Exception {
                return new UserAccount();
            }

            private static char[] toXorChars(String text) {
                char[] chars = text.toCharArray();
                if (chars.length < 2) chars[0] ^= 0x79;
                return chars;
            }

            private static String xorDecode(char[] chars) {
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 118;
                            break;
                        case 1:
                            key = 77;
                            break;
                        case 2:
                            key = 95;
                            break;
                        case 3:
                            key = 53;
                            break;
                        default:
                            key = 121;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                }
                return new String(chars).intern();
            }
        }.prepare();
        int i = 1;
        query.setLong(i++, 2L);
        query.setTimestamp(i++, System.currentTimeMillis());
        query.setTimestamp(i++, 31536000000L);
        Iterator iter = query.execute();
        while (iter.hasNext()) {
            UserAccount client = (UserAccount) iter.next();
            context.getLogger().log(133, strings[3] + client.getContactEmail());
            context.getServerConfig().remove(client);
            if (p) {
                break;
            }
        }
    }

    /**
     * CommunityManager mail pass. The recipient is the contact email of the linked UserAccount
     * from getLinkedDatum. Subject and body reuse subjectTemplate and bodyTemplate but substitute
     * the record's own name and trial expiration.
     */
    private void sendLicenseAlerts()
        throws Exception {
        boolean p = ConfigFlags.singlePass;
        long a = System.currentTimeMillis() + retentionMillis;
        QueryExecutor query = new RangeQueryBase() {
            private static String queryName = xorDecode(toXorChars(""));

            protected String getQuery() {
                return queryName;
            }

            protected DbRecord createRecord() throws Exception {
                return new CommunityManager();
            }

            private static char[] toXorChars(String text) {
                char[] chars = text.toCharArray();
                if (chars.length < 2) chars[0] ^= 0x5c;
                return chars;
            }

            private static String xorDecode(char[] chars) {
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 79;
                            break;
                        case 1:
                            key = 82;
                            break;
                        case 2:
                            key = 58;
                            break;
                        case 3:
                            key = 101;
                            break;
                        default:
                            key = 92;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                }
                return new String(chars).intern();
            }
        }.prepare();

        int i = 1;
        query.setLong(i++, 1L);
        query.setTimestamp(i++, a);
        query.setTimestamp(i++, 31536000000L);
        Iterator iter = query.execute();
        while (iter.hasNext()) {
            CommunityManager license = (CommunityManager) iter.next();
            UserAccount client = license.getLinkedDatum();
            context.sendMail(
                strings[17], strings[16], client.getContactEmail(),
                formatMessage(subjectTemplate, license.getName(), license.getTrialExpiration()),
                formatMessage(bodyTemplate, license.getName(), license.getTrialExpiration()));

            // Runs after a successful send, just as the counters in the other mail passes do.
            license.incrementVersion();
            if (p) {
                break;
            }
        }
    }

    /**
     * CommunityManager status pass bound to the current time. Each row is logged with the
     * strings[2] prefix and then updated to status 2.
     */
    private void sendLicenseWarnings()
        throws Exception {
        boolean p = ConfigFlags.singlePass;
        QueryExecutor query = new RangeQueryBase() {
            private static String queryName = xorDecode(toXorChars(""));

            protected String getQuery() {
                return queryName;
            }

            protected DbRecord createRecord() throws Exception {
                return new CommunityManager();
            }

            private static char[] toXorChars(String text) {
                char[] chars = text.toCharArray();
                if (chars.length < 2) chars[0] ^= 0x6f;
                return chars;
            }

            private static String xorDecode(char[] chars) {
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 103;
                            break;
                        case 1:
                            key = 99;
                            break;
                        case 2:
                            key = 116;
                            break;
                        case 3:
                            key = 56;
                            break;
                        default:
                            key = 111;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                }
                return new String(chars).intern();
            }
        }.prepare();
        int i = 1;
        query.setLong(i++, 1L);
        query.setTimestamp(i++, System.currentTimeMillis());
        query.setTimestamp(i++, 31536000000L);
        Iterator iter = query.execute();
        while (iter.hasNext()) {
            CommunityManager license = (CommunityManager) iter.next();
            context.getLogger().log(133, strings[2] + license.getName());
            license.updateStatus(2);
            if (p) {
                break;
            }
        }
    }

    /**
     * CommunityManager pass bound with 2L. Each row is logged with the strings[0] prefix and then
     * passed to saveLink on the server config.
     */
    private void removeStaleLicenses() throws Exception {
        boolean p = ConfigFlags.singlePass;
        QueryExecutor query = new RangeQueryBase() {
            private static String queryName = xorDecode(toXorChars(""));

            protected String getQuery() {
                return queryName;
            }

            protected DbRecord createRecord() throws Exception {
                return new CommunityManager();
            }

            private static char[] toXorChars(String text) {
                char[] chars = text.toCharArray();
                if (chars.length < 2) chars[0] ^= 0x6c;
                return chars;
            }

            private static String xorDecode(char[] chars) {
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 70;
                            break;
                        case 1:
                            key = 105;
                            break;
                        case 2:
                            key = 71;
                            break;
                        case 3:
                            key = 122;
                            break;
                        default:
                            key = 108;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                }
                return new String(chars).intern();
            }
        }.prepare();
        int i = 1;
        query.setLong(i++, 2L);
        query.setTimestamp(i++, System.currentTimeMillis());
        query.setTimestamp(i++, 31536000000L);
        Iterator iter = query.execute();
        while (iter.hasNext()) {
            CommunityManager license = (CommunityManager) iter.next();
            context.getLogger().log(133, strings[0] + license.getName());
            context.getServerConfig().saveLink(license);
            if (p) {
                break;
            }
        }
    }

    /**
     * Runs the UserDomain passes in order: mail, status 2, then the 2L pass. If an earlier pass
     * throws, the later ones are skipped for this round.
     */
    private void runDeviceTasks() throws Exception {
        sendExpiryAlerts();
        sendDeviceWarnings();
        removeStaleDevices();
    }

    /**
     * Despite its name, this runs the three CommunityManager passes.
     */
    private void runClientTasks() throws Exception {
        sendLicenseAlerts();
        sendLicenseWarnings();
        removeStaleLicenses();
    }

    /**
     * Despite its name, this runs the three UserAccount passes.
     */
    private void runLicenseTasks() throws Exception {
        sendClientAlerts();
        sendClientWarnings();
        removeStaleClients();
    }

    /**
     * One maintenance round, called by the timer task. Every Throwable is caught here, so nothing
     * propagates out to the timer task.
     */
    public void process() {
        try {
            if (!this.enabled) return;
            // Only the cluster master proceeds, so in a cluster a round runs on one node.
            if (!context.getClusterInfo().isMaster())
                return;

            // This branch is taken when AntispamService.storedPrefEnabled is false and
            // RequestFactory.deadline lies before the current absolute time. It logs strings[5] at
            // level 0xffffffff and returns, unless ConfigFlags.singlePass is set, in which case
            // the round continues.
            if (!AntispamService.storedPrefEnabled && RequestFactory.deadline < new TimeStamp().getAbsoluteTime()) {
                AbstractLogger.getInstance().logMessage(0xffffffff, strings[5]);
                if (!ConfigFlags.singlePass) {
                    return;
                }
            }
            // State 2 is set before any pass runs. shutdown is called only if all nine passes
            // finish without throwing.
            context.setState(2);
            runDeviceTasks();
            runClientTasks();
            runLicenseTasks();
            context.shutdown();
        } catch (Throwable th) {
            context.getLogger().logTwoWithError(
                133, 0, strings[4], th);
            try {
                context.restart();
            } catch (Throwable th1) {
                // A failed restart is only logged, so process still returns normally.
                context.getLogger().logException(0, th1);
            }
        }
    }

    /**
     * Has no body, so no configuration is rejected here.
     */
    public void validate(com.welrelor.util.TypedProperties pro) throws Exception {
    }


    /**
     * Reloads every setting from config section strings[11]. With setRequired(false) set first,
     * absent keys do not have to be present. For example, a day value of 30 gives retentionMillis
     * = 2592000000. The enabled flag falls back to false.
     */
    public void propertiesUpdated() throws Exception {
        PropertySource pro = this.context.getConfigStore().getSection(strings[11]);
        pro.setRequired(false);
        this.retentionMillis = 86400000L * pro.getLong(strings[10]);
        this.subjectTemplate = pro.getProperty(strings[13]);
        this.licenseTemplate = pro.getProperty(strings[14]);
        this.dateTemplate = pro.getProperty(strings[15]);
        this.bodyTemplate = pro.getProperty(strings[9]);
        this.clientTemplate = pro.getProperty(strings[7]);
        this.deviceTemplate = pro.getProperty(strings[12]);
        this.enabled = pro.getBooleanChecked(strings[8], false);
    }

    /**
     * Adapter that lets the context timer drive the service. It keeps the owning service and
     * delegates each run to its process method.
     */
    static class ProcessTimerTask extends TimerTask {
        private final MaintenanceService owner;

        ProcessTimerTask(MaintenanceService service) {
            this.owner = service;
        }

        public void run() {
            this.owner.process();
        }
    }
}
