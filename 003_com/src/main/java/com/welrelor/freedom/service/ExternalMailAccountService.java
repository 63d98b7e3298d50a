/*
 * Lists, adds, updates, deletes and checks the external mail accounts owned by a user, and reports
 * how many messages in each remote mailbox are not yet known locally. Every public call first
 * resolves the caller's UserKey to a UserAccount through the server settings, and findAccount
 * loads each account from ObjectCache and rejects it unless its owner equals that user.
 * checkAccount connects with a configured timeout, counts remote UIDs missing from the account's
 * folder map, and hands the account to AccountSyncService when any are new. init must run before
 * any other method, because it sets the server, the static instance and the storage config they
 * use.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.cache.ExternalMailAccount;
import com.welrelor.freedom.cache.ObjectCache;
import com.welrelor.freedom.cache.StorageConfig;
import com.welrelor.freedom.common.ExternalEmailAccountDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailAccountCheckInfo;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.plugin.AccountSyncService;
import com.welrelor.mail.MailException;
import com.welrelor.mail.smtp.SmtpClient2;
import com.welrelor.util.Log;
import com.welrelor.util.Semaphor;

import java.util.ArrayList;
import java.util.Map;

/**
 * <code>ExternalMailAccountService</code> manages external mail accounts
 */
public class ExternalMailAccountService implements Service {
    /**
     * Semaphore used only by destroy, which turns it red and then waits a bounded time for it to
     * turn green again.
     */
    private Semaphor lock = new Semaphor();
    private long lastUpdate;
    private ServerContext server;
    private StorageConfig accountManager;
    /**
     * Set by init, so it stays null until the service has been initialised.
     */
    public static ExternalMailAccountService instance;
    /**
     * These message keys and log fragments are built once, at class load, by passing each literal
     * through scramble and then unscramble.
     */
    private static String ACCOUNT_PERMISSION = unscramble(scramble(""));
    private static String SECURITY_ERROR = unscramble(scramble(""));
    private static String ACCESS_DENIED_USER = unscramble(scramble(""));
    private static String ACCESS_DENIED_PREFIX = unscramble(scramble(""));
    private static String LOG_CHECK_USER = unscramble(scramble(""));
    private static String LOG_CHECK_PREFIX = unscramble(scramble(""));
    private static String CHECK_ERROR_SEPARATOR = unscramble(scramble(""));
    private static String CHECK_FAILED_KEY = unscramble(scramble(""));
    private static String LOG_COUNT_PREFIX = unscramble(scramble(""));
    private static String LOG_MESSAGE_COUNT_SUFFIX = unscramble(scramble(""));
    private static String LOG_CHECK_DONE = unscramble(scramble(""));
    private static String LOG_NEW_COUNT_SUFFIX = unscramble(scramble(""));
    private static String TIMEOUT_PROPERTY = unscramble(scramble(""));
    private static String LOG_INITIALIZED = unscramble(scramble(""));
    private static String STORAGE_NAME = unscramble(scramble(""));
    private static String SERVICE_NAME = unscramble(scramble(""));
    private static String LOG_DELETE_PREFIX = unscramble(scramble(""));
    private static String LOG_DESTROYED = unscramble(scramble(""));
    private static String LOGIN_CHECK_ERROR = unscramble(scramble(""));

    /**
     * Returns the string as a char array; a string of two or more characters comes back unchanged.
     */
    private static char[] scramble(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x37;
        return chars;
    }

    /**
     * XORs each char with one of five keys picked by its index modulo 5, so index 7 uses 0x5c
     * because 7 % 5 is 2. Interning the result lets equal constants share one String instance.
     */
    private static String unscramble(char[] chars) {
        int i;
        int length;
        for (i = 0, length = chars.length; length > i; i++)
            chars[i] ^= (i % 5 == 0) ? 0x56 :
                    (i % 5 == 1) ? 0x2e :
                            (i % 5 == 2) ? 0x5c :
                                    (i % 5 == 3) ? 0x7c : 0x37;
        return new String(chars).intern();
    }

    /**
     * When throwException is true, any failure surfaces as a FreedomException under
     * CHECK_FAILED_KEY. Otherwise it is returned as a result with zero new messages and a readable
     * error text, so one bad account does not stop a batch.
     */
    private MailAccountCheckInfo checkAccount(ExternalMailAccount account, boolean throwException) throws Exception {
        // When MailService.flag is nonzero, the UID loop below stops after its first element.
        int i = MailService.flag;
        SmtpClient2 client = new SmtpClient2();
        try {
            Log.logLevel(137, LOG_CHECK_PREFIX + account.getServerName() + LOG_CHECK_USER + account.getUserName());
            // The timeout property is in seconds, with a default of 90, and is converted to
            // milliseconds for connect, so the default is 90000 ms.
            int time = server.getProperties().getInt(TIMEOUT_PROPERTY, 90);
            client.connect(account.getServerName(), account.getPort(),
                    account.getUserName(), account.getPassword(),
                    time * 1000, account.isSsl());
            // check mailbox
            int messageCount = client.getCount();
            Log.logLevel(137, LOG_COUNT_PREFIX + messageCount + LOG_MESSAGE_COUNT_SUFFIX);
            String[] uids = client.retrieveUids();
            // The session is closed before the UIDs are compared. The finally block calls
            // quit(false) again, and any error from that second quit is only logged at level 137.
            client.quit(true);
            // check new messages
            int newMessages = 0;
            Map folders = account.getFolderMap();
            // A UID counts as new when the folder map has no key for it. For example, 5 remote
            // UIDs of which 3 are keys in the map give newMessages = 2.
            for (int u = 0; u < uids.length; u++) {
                if (!folders.containsKey(uids[u])) {
                    newMessages++;
                }
                if (i != 0) {
                    break;
                }
            }
            if (newMessages > 0) {
                Log.logLevel(137, LOG_COUNT_PREFIX + newMessages + LOG_NEW_COUNT_SUFFIX);
                // Fetching is started only when at least one new UID was seen; the count returned
                // below is the count from before the fetch.
                AccountSyncService.instance.fetchAccount(account);
                if (i != 0) {
                    Log.logLevel(137, LOG_CHECK_DONE);
                }
            } else {
                Log.logLevel(137, LOG_CHECK_DONE);
            }
            // A null error text marks a successful check.
            return new MailAccountCheckInfo(account.getId(), newMessages, null);
        } catch (Throwable t) {
            // Catches Throwable, so Errors as well as exceptions go through the same logging and
            // reporting path.
            server.getErrorLogger().logErrorAt(2, t);
            if (throwException) {
                throw new FreedomException(CHECK_FAILED_KEY, new Object[]{t.getMessage()}, t);
            }
            // The error text has the form user@server, then the separator, then CHECK_FAILED_KEY
            // formatted in the account owner's locale, with the failure message as its argument.
            String message = account.getUserName() + '@' + account.getServerName() + CHECK_ERROR_SEPARATOR +
                    MessageCatalog.getFormattedMessage(account.resolve().getUserKey(), CHECK_FAILED_KEY, new Object[]{t.getMessage()});
            return new MailAccountCheckInfo(account.getId(), 0, message);
        } finally {
            try {
                client.quit(false);
            } catch (Exception e) {
                server.getErrorLogger().logErrorAt(137, e);
            }
        }
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Publishes the static instance and registers the handler before preparing storage, so both
     * are already set if a storage call below throws.
     */
    public void init(ServerContext server) throws Exception {
        this.server = server;
        ExternalMailAccountService.instance = this;
        accountManager = new StorageConfig(server.getTypedProperties(), STORAGE_NAME);
        server.registerHandler(SERVICE_NAME, this);
        accountManager.copyDir(6, 5);
        accountManager.copyDir(7, 0);
        accountManager.clearDir(4);
        server.getErrorLogger().logMessageAt(133, LOG_INITIALIZED);
    }

    /**
     * Blocks for at most 1500 ms waiting on the lock before logging shutdown.
     */
    public void destroy() throws Exception {
        lock.setRed();
        lock.waitGreen(1500L);
        server.getErrorLogger().logMessageAt(133, LOG_DESTROYED);
    }

    /**
     * The result has one slot per stored account, in the order the cache returns them. With
     * MailService.flag nonzero, only slot 0 is filled and the rest stay null.
     */
    public ExternalEmailAccountDatum[] getAccounts(UserKey ukey) throws Exception {
        int i = MailService.flag;
        UserAccount user = server.getSettings().getUserClassByKey(ukey);
        Object[] objects = loadAccounts(user.getId());
        ExternalEmailAccountDatum[] result = new ExternalEmailAccountDatum[objects.length];
        for (int i1 = 0; i1 < objects.length; i1++) {
            result[i1] = ((ExternalMailAccount) objects[i1]).toDatum();
            if (i != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Each id is checked for ownership right before it is deleted. An unowned or failing id
     * throws, and the accounts deleted earlier in the array stay deleted.
     */
    public void deleteAccounts(UserKey ukey, long[] accountIds) throws Exception {
        int i = MailService.flag;
        UserAccount user = server.getSettings().getUserClassByKey(ukey);
        server.setState(2);
        for (int i1 = 0; i1 < accountIds.length; i1++) {
            ExternalMailAccount account = findAccount(user, accountIds[i1]);
            Log.logLevel(33, LOG_DELETE_PREFIX + account.getServerName());
            account.delete();
            if (i != 0) {
                break;
            }
        }
    }

    /**
     * Checks only the accounts marked for login checking, in non-throwing mode. Any failure,
     * including one while listing accounts, collapses into a single result with id 0 and
     * LOGIN_CHECK_ERROR.
     */
    public MailAccountCheckInfo[] checkLoginAccounts(UserKey ukey) throws Throwable {
        int i = MailService.flag;
        try {
            ExternalEmailAccountDatum[] accounts = getAccounts(ukey);
            ArrayList accountIds = null;
            for (int i1 = 0; i1 < accounts.length; i1++) {
                if (accounts[i1].getOnLogin()) {
                    // The list is created on the first match, so null afterwards means no account
                    // asked for a login check and an empty array is returned.
                    if (accountIds == null) accountIds = new ArrayList();
                    accountIds.add(new Long(accounts[i1].getId()));
                }
                if (i != 0) {
                    break;
                }
            }
            if (accountIds == null) return new MailAccountCheckInfo[0];
            long[] ids = new long[accountIds.size()];
            for (int i2 = 0; i2 < ids.length; i2++) {
                ids[i2] = (Long) accountIds.get(i2);
                if (i != 0) {
                    break;
                }
            }
            return checkAccounts(ukey, ids, false);
        } catch (Throwable t) {
            server.getErrorLogger().logErrorAt(0, t);
            return new MailAccountCheckInfo[]{new MailAccountCheckInfo(0L, 0, LOGIN_CHECK_ERROR)};
        }
    }

    /**
     * Public variant that throws on the first account that fails instead of collecting per-account
     * errors.
     */
    public MailAccountCheckInfo[] checkAccounts(UserKey ukey, long[] accountIds) throws Exception {
        return checkAccounts(ukey, accountIds, true);
    }

    public MailAccountCheckInfo[] checkAccounts(UserKey ukey, long[] accountIds, boolean throwException) throws Exception {
        int i = MailService.flag;
        UserAccount user = server.getSettings().getUserClassByKey(ukey);
        user.getId();
        try {
            // check mailbox
            MailAccountCheckInfo[] result = new MailAccountCheckInfo[accountIds.length];
            for (int i1 = 0; i1 < accountIds.length; i1++) {
                ExternalMailAccount account = findAccount(user, accountIds[i1]);
                result[i1] = checkAccount(account, throwException);
                if (i != 0) {
                    break;
                }
            }
            return result;
        } catch (MailException e) {
            throw new FreedomException(e.getMessage());
        }
    }

    /**
     * Requires ACCOUNT_PERMISSION before creating anything. The new ExternalMailAccount is built
     * from the user and the datum, and its own datum is returned.
     */
    public ExternalEmailAccountDatum addAccount(UserKey ukey, ExternalEmailAccountDatum datum) throws Exception {
        UserAccount user = server.getSettings().getUserClassByKey(ukey);
        user.requirePermission(ACCOUNT_PERMISSION);
        server.setState(2);
        return new ExternalMailAccount(user, datum).toDatum();
    }

    public ExternalEmailAccountDatum updateAccount(UserKey ukey, ExternalEmailAccountDatum datum) throws Exception {
        UserAccount user = server.getSettings().getUserClassByKey(ukey);
        user.requirePermission(ACCOUNT_PERMISSION);
        server.setState(2);
        // Ownership is verified before the datum overwrites the account's fields, so a foreign id
        // throws and leaves the account untouched.
        ExternalMailAccount account = findAccount(user, datum.getId());
        account.loadFromDatum(datum);
        return account.toDatum();
    }

    public ExternalEmailAccountDatum getAccount(UserKey ukey, long accountId) throws Exception {
        UserAccount user = server.getSettings().getUserClassByKey(ukey);
        return findAccount(user, accountId).toDatum();
    }

    /**
     * Throws FreedomSecurityException, naming both the id and the user, when the cached account
     * resolves to a different owner.
     */
    private ExternalMailAccount findAccount(UserAccount user, long accountId) throws Exception {
        ExternalMailAccount account = ObjectCache.getInstance().getObject(accountId);
        if (!account.resolve().equals(user))
            throw new FreedomSecurityException(SECURITY_ERROR, ACCESS_DENIED_PREFIX + accountId + ACCESS_DENIED_USER + user.getUserName());
        return account;
    }

    /**
     * Returns the cached entries for the user id; getAccounts casts each one to
     * ExternalMailAccount.
     */
    private Object[] loadAccounts(long userId) throws Exception {
        return ObjectCache.getInstance().listIds(userId);
    }
}
