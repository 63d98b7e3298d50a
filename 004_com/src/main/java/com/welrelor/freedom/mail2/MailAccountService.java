/*
 * Manages a user's external POP3 mail accounts: it lists, adds, updates, deletes and checks them.
 * Each account method first resolves the caller's UserKey to a UserAccount through the server
 * config. Each single-account lookup goes through loadOwnedAccount, which rejects accounts owned
 * by another user. A check connects over POP3, compares the server's UIDs with the account's UID
 * cache, and hands the account to AccountFetcher when new messages exist. init must run before the
 * account methods, since it stores the ServerContext, publishes the static instance and prepares
 * the storage directories.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.ExternalEmailAccountDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailAccountCheckInfo;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.mail.MailAccount;
import com.welrelor.freedom.mail.ObjectStore;
import com.welrelor.freedom.mail.StorageConfig;
import com.welrelor.freedom.policy.AccountFetcher;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.mail.pop3.Pop3Client;
import com.welrelor.mail.pop3.Pop3Exception;
import com.welrelor.util.Semaphor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MailAccountService implements ServiceLifecycle {

    /**
     * destroy sets this red and then waits at most 1500 ms for it to turn green again before
     * logging the shutdown message.
     */
    private Semaphor semaphore = new Semaphor();

    private long lastCheckTime;

    private ServerContext serviceManager;

    /**
     * Built in init from the config store and strings[10]; init uses it to copy and clear storage
     * directories by index.
     */
    private StorageConfig accountStore;

    /**
     * Set in init to the instance being initialised, so other code can reach the service
     * statically.
     */
    public static MailAccountService instance;

    /**
     * Message and configuration-key texts used by index throughout the class, each produced once
     * at class load by xorDecode.
     */
    private static String[] strings = {

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),};

    /**
     * Lists the UIDs on the account's server and counts those missing from the account's UID
     * cache. For example, 5 server UIDs of which 3 are cached give a count of 2, and any positive
     * count triggers a fetch. With throwException true, a failure is rethrown as a
     * FreedomException. Otherwise the failure becomes an info with count 0 and a message starting
     * with user@server.
     */
    private MailAccountCheckInfo checkAccount(MailAccount account, boolean throwException)
            throws Exception {
        // Read once per call; when set, the UID loop stops after its first element.
        boolean loopB = ConfigFlags.loopBreak;
        Pop3Client pop3 = new Pop3Client();
        try {
            // The configured value is in seconds with a default of 90, so the default timeout
            // passed to connect is 90000 ms.
            int connectTimeout = (serviceManager.getConfigStore().getIntDefault(strings[8], 90) * 1000);
            pop3.connect(account.getServerName(), account.getPort(), account.getUserName(), account
                    .getPassword(), // NOPMD
                    connectTimeout, account.isUseSsl());
            pop3.getMessageCount();
            String[] uids = pop3.listUids();
            // The session is closed before the comparison, because only the UID list is needed
            // from the server.
            pop3.quit(true);
            int newCount = 0;
            Map map = account.getCache2();
            int i = 0; // NOPMD
            while (i < uids.length) {
                String uid = uids[i];
                if (!map.containsKey(uid)) {
                    ++newCount;
                }
                if (loopB) {
                    break;
                }
                ++i;
            }
            if (newCount > 0) {
                AccountFetcher.instance.fetchAccount(account);
            }
            return new MailAccountCheckInfo(account.getId(), newCount, null);
        } catch (Throwable t) {
            serviceManager.getRegistry().logException(2, t);
            if (throwException) {
                throw new FreedomException(strings[9],
                        new Object[] { t.getMessage() });
            }
            // Uses the same message key as the exception path, but formats it for the owning
            // user's key and prefixes it with user@server and strings[7].
            String msg = account.getUserName() + '@' + account.getServerName() + strings[7]
                    + Messages.getFormattedMessage(account.fetch().getUserKey(), strings[9],
                            new Object[] { t.getMessage() });
            return new MailAccountCheckInfo(account.getId(), 0 // NOPMD
                    , msg);
        } finally {
            // quit(false) runs on every path, including after quit(true) on success. Its own
            // failure is only logged, so it never replaces the returned info or the thrown
            // exception.
            try {
                pop3.quit(false);
            } catch (Exception t) { // NOPMD
                serviceManager.getRegistry().logException(137, t);
            }
        }
    }

    public String getServiceName() {
        return strings[4];
    }

    /**
     * Registers the service under its name and copies files from storage index 6 to 5 and from 7
     * to 0. It then clears index 4 and logs startup, in that order.
     */
    public void init(ServerContext serviceManager) throws Exception {

        this.serviceManager = serviceManager;
        MailAccountService.instance = this;
        accountStore = new StorageConfig(serviceManager.getConfigStore(), strings[10]);
        serviceManager.setAttribute(strings[4], this);

        accountStore.copyFiles(6, 5);
        accountStore.copyFiles(7, 0);
        accountStore.clearDir(4);
        serviceManager.getRegistry().logMessage(133, strings[11]);
    }

    public void destroy() throws Exception { // NOPMD

        semaphore.setRed();
        semaphore.waitGreen(1500L);
        serviceManager.getRegistry().logMessage(133, strings[6]);
    }

    /**
     * Loads all stored accounts for the caller's user id and converts each to a datum in the same
     * order; no accounts yields an empty array.
     */
    public ExternalEmailAccountDatum[] getAccounts(UserKey context) throws Exception {
        boolean loopB = ConfigFlags.loopBreak;
        UserAccount userAccount = serviceManager.getServerConfig().findByKey(context);
        Object[] accounts = fetchAccounts(userAccount.getId());
        ExternalEmailAccountDatum[] accountData = new ExternalEmailAccountDatum[accounts.length];
        int i = 0; // NOPMD
        while (i < accounts.length) {
            accountData[i] = ((MailAccount) accounts[i]).toDatum();
            if (loopB) {
                break;
            }
            ++i;
        }
        return accountData;
    }

    /**
     * Sets server state 2 before deleting. Each id is checked for ownership, so an id owned by
     * someone else throws FreedomSecurityException. In that case the earlier ids are already
     * deleted and the later ones are left untouched.
     */
    public void deleteAccounts(UserKey context, long[] ids) throws Exception {
        boolean loopB = ConfigFlags.loopBreak;
        UserAccount userAccount = serviceManager.getServerConfig().findByKey(context);
        serviceManager.setState(2);
        int i = 0; // NOPMD
        while (i < ids.length) {
            MailAccount mailAccount = loadOwnedAccount(userAccount, ids[i]);
            mailAccount.delete();
            if (loopB) {
                break;
            }
            ++i;
        }
    }

    /**
     * Checks only accounts flagged for checking on login, with throwException false, so a failing
     * account yields an entry with a message. It returns an empty array when none are flagged. Any
     * other failure is logged and reported as one info with id 0, count 0 and strings[0].
     */
    public MailAccountCheckInfo[] checkLoginAccounts(UserKey context) throws Throwable {
        boolean loopB = ConfigFlags.loopBreak;
        try {
            ExternalEmailAccountDatum[] accounts = getAccounts(context);
            // Stays null until the first flagged account is found, which is how the
            // no-flagged-accounts case is detected.
            List<Long> sessionAccounts = null; // NOPMD
            int i = 0; // NOPMD
            while (i < accounts.length) {
                if (accounts[i].getOnLogin()) {
                    if (sessionAccounts == null) {
                        sessionAccounts = new ArrayList<Long>();
                    }
                    sessionAccounts.add(new Long(accounts[i].getId()));
                }
                if (loopB) {
                    break;
                }
                ++i;
            }
            if (sessionAccounts == null) {
                return new MailAccountCheckInfo[0];
            }
            int sessionSize = sessionAccounts.size();
            long[] sessionCheckArray = new long[sessionSize];
            int j = 0; // NOPMD
            while (j < sessionSize) {
                sessionCheckArray[j] = sessionAccounts.get(j);
                if (loopB) {
                    break;
                }
                ++j;
            }
            return checkAccounts(context, sessionCheckArray, false);
        } catch (Throwable t) {
            serviceManager.getRegistry().logException(0, t);
            return new MailAccountCheckInfo[] { new MailAccountCheckInfo(0L,
                    0, strings[0]) };// NOPMD
        }
    }

    /**
     * Uses throwException true, so the first account that fails to check aborts the whole call.
     */
    public MailAccountCheckInfo[] checkAccounts(UserKey context, long[] ids) throws Exception {
        return checkAccounts(context, ids, true);
    }

    /**
     * Results follow the order of ids. Each id must belong to the caller, otherwise
     * FreedomSecurityException ends the call. A Pop3Exception reaching this level is converted to
     * a FreedomException carrying its message.
     */
    public MailAccountCheckInfo[] checkAccounts(UserKey context, long[] ids, boolean throwException)
            throws Exception {
        boolean loopB = ConfigFlags.loopBreak;
        UserAccount userAccount = serviceManager.getServerConfig().findByKey(context);
        @SuppressWarnings("unused")
        long pod = userAccount.getId(); // NOPMD
        try {
            MailAccountCheckInfo[] infos = new MailAccountCheckInfo[ids.length]; // NOPMD
            int idx = 0; // NOPMD
            while (idx < ids.length) {
                infos[idx] = checkAccount(loadOwnedAccount(userAccount, ids[idx]),
                        throwException);
                if (loopB) {
                    break;
                }
                ++idx;
            }
            return infos; // NOPMD
        } catch (Pop3Exception t) {
            throw new FreedomException(t.getMessage());// NOPMD
        }
    }

    /**
     * Requires the permission named by strings[5] and sets server state 2 before building the
     * MailAccount from the caller's user and the datum.
     */
    public ExternalEmailAccountDatum addAccount(UserKey context, ExternalEmailAccountDatum info)
            throws Exception {
        UserAccount userAccount = serviceManager.getServerConfig().findByKey(context);
        userAccount.checkPermission(strings[5]);
        serviceManager.setState(2);
        MailAccount account = new MailAccount(userAccount, info);
        return account.toDatum();
    }

    /**
     * Uses the same permission check as addAccount. The id inside info selects the account, which
     * must belong to the caller before its fields are overwritten from info.
     */
    public ExternalEmailAccountDatum updateAccount(UserKey context,
            ExternalEmailAccountDatum info) throws Exception {
        UserAccount userAccount = serviceManager.getServerConfig().findByKey(context);
        userAccount.checkPermission(strings[5]);
        serviceManager.setState(2);
        MailAccount account = loadOwnedAccount(userAccount, info.getId());
        account.loadFrom(info);
        return account.toDatum();
    }

    /**
     * Checks ownership only, with no permission check.
     */
    public ExternalEmailAccountDatum getAccount(UserKey context, long id) throws Exception {
        return loadOwnedAccount(serviceManager.getServerConfig().findByKey(context), id)
                .toDatum();
    }

    /**
     * Compares the account's owner, obtained from fetch, with owner using equals. A mismatch
     * throws FreedomSecurityException whose detail names the requested id and the owner's login
     * name.
     */
    private MailAccount loadOwnedAccount(UserAccount owner, long id) throws Exception {
        MailAccount account = ObjectStore.getInstance().findById(id);
        if (!account.fetch().equals(owner)) {
            throw new FreedomSecurityException(strings[1], strings[2] + id
                    + strings[3] + owner.getLoginName());
        }
        return account;
    }

    private Object[] fetchAccounts(long userId) throws Exception {
        return ObjectStore.getInstance().loadList(userId);
    }

    /**
     * For a one-character input, that character is XORed with 'L' here, in addition to the
     * position-based XOR in xorDecode.
     */
    private static char[] xorToChars(String input) {
        char[] inputChars = input.toCharArray();
        if (inputChars.length < 2) {
            inputChars[0] = (char) (inputChars[0] ^ 'L');
        }
        return inputChars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then returns the
     * interned string; the given array is modified.
     */
    private static String xorDecode(char[] input) {
        int outputInt = input.length;
        char[] outputChars = input;
        for (int i = 0; i < outputInt; i++) {
            char c = outputChars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ '\021');
                    break;
                case 1:
                    c = (char) (c ^ 't');
                    break;
                case 2:
                    c = (char) (c ^ 'd');
                    break;
                case 3:
                    c = (char) (c ^ 'z');
                    break;
                default:
                    c = (char) (c ^ 'L');
                    break;
            }
            outputChars[i] = c;
        }
        return new String(outputChars).intern();
    }

}
