/*
 * Manages a user's external POP3 mailbox settings and checks those mailboxes for new mail. Each
 * call first resolves the UserEntry through the security manager. Methods that take account IDs
 * load each account from AccountRegistry and reject any that belongs to another user. A check
 * counts the server messages not yet recorded on the account and hands accounts with new mail to
 * the ExternalPOP3FetcherDaemon service. init must run first, because it stores the context that
 * every method uses.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.account.AccountRegistry;
import com.welrelor.freedom.account.Pop3Account;
import com.welrelor.freedom.account.SpoolPaths;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.ExternalAccount;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.LogEntry;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.mail.MailProcessingException;
import com.welrelor.mail.pop3.Pop3Client;
import com.welrelor.util.Semaphor;

import java.util.Map;

public class ExternalPop3Service
  implements ModuleLifecycle
{
  private SpoolPaths settings;
  private ServerContext context;
  private long pendingId;
  private Semaphor stateSemaphore = new Semaphor();

  private Object[] loadAccountRecords(long userId) throws Exception{
                return AccountRegistry.getInstance().listIds(userId);
        }
  private Pop3Account getUserAccount(UserAccount userAccount, long accountId)
    throws Exception{
    Pop3Account account = AccountRegistry.getInstance().loadAccount(accountId);
    // The account's user context must equal the caller's account. Otherwise the call fails with a
    // LocalizedMessage that names the ID and the login.
    if (!account.getUserContext().equals(userAccount)) {
      throw new LocalizedMessage("Access unauthorized", "Wrong user for the given account ID : ExternalMailAccount ID=" + accountId + " does not belong to user " + userAccount.getLogin());
    }
    return account;
  }

  public ExternalAccount getAccount(UserEntry user, long accountId) throws Exception
  {
    UserAccount userAccount = this.context.getSecurityManager().findUserByInfo(user);
    Pop3Account account = getUserAccount(userAccount, accountId);
    return account.toMailAccount();
  }

  public ExternalAccount updateAccount(UserEntry user, ExternalAccount account)
    throws Exception{
    UserAccount userAccount = context.getSecurityManager().findUserByInfo(user);
    // Adding and updating require the use_external_pop3 feature, while get, check and delete do
    // not check for it.
    userAccount.requireFeature("use_external_pop3");
    context.handleCode(2);
    Pop3Account pop3 = getUserAccount(userAccount, account.getNodeId());
    // The stored account takes the new values and is then read back, so the returned
    // ExternalAccount shows what the Pop3Account now holds.
    pop3.fromMailAccount(account);
    return pop3.toMailAccount();
  }

  public ExternalAccount addAccount(UserEntry user, ExternalAccount account)
    throws Exception
  {
    UserAccount userAccount = context.getSecurityManager().findUserByInfo(user);
    userAccount.requireFeature("use_external_pop3");
    context.handleCode(2);
    return (new Pop3Account(userAccount, account)).toMailAccount();
  }

  public LogEntry[] checkAccounts(UserEntry user, long[] accountIds)
    throws Throwable{
    UserAccount userAccount = context.getSecurityManager().findUserByInfo(user);
    userAccount.getId();
    try {
      // result[i] belongs to accountIds[i]. An ID the user does not own, or a failed check, ends
      // the whole call, so no partial array is returned.
      LogEntry[] result = new LogEntry[accountIds.length];
      for (int i = 0; i < accountIds.length; i++) {
        Pop3Account pop3 = getUserAccount(userAccount, accountIds[i]);
        result[i] = fetchMessages(pop3);
      }
      return result;
    }
    catch (MailProcessingException ex) {
      throw new LocalizedException(ex.getMessage());
    }
  }

  public void deleteAccounts(UserEntry user, long[] accountIds)
    throws Exception{
    UserAccount userAccount = context.getSecurityManager().findUserByInfo(user);
    context.handleCode(2);
    // Accounts are deleted one by one. If an ID partway through is not owned, the loop stops after
    // the earlier accounts have already been deleted.
    for (int i = 0; i < accountIds.length; i++) {
      Pop3Account pop3 = getUserAccount(userAccount, accountIds[i]);
      pop3.delete();
    }
  }

  public ExternalAccount[] getAccounts(UserEntry user)
    throws Exception{
    UserAccount userAccount = context.getSecurityManager().findUserByInfo(user);
    long userId = userAccount.getId();

    Object[] userAccounts = loadAccountRecords(userId);
    ExternalAccount[] result = new ExternalAccount[userAccounts.length];
    for (int i = 0; i < userAccounts.length; i++) {
      // Each record is used as a Pop3Account, and an empty list gives an empty array.
      result[i] = ((Pop3Account)userAccounts[i]).toMailAccount();
    }
    return result;
  }

  public void destroy() throws Exception{
    // The semaphore is set red first, then waitGreen is called with a 1500 ms limit, and finally
    // the stop is logged.
    this.stateSemaphore.setRed();
    this.stateSemaphore.waitGreen(1500L);
    this.context.getLogger().log(133, "ExternalPOP3 Service stopped.");
  }

  public void init(ServerContext context) throws Exception{
    this.context = context;
    this.settings = new SpoolPaths(context.getProperties(), "Mail.ExternalPOP3");
    context.setOption("ExternalMailService", this);
    // The folder moves and the clearing run after the registration above, so a failure here leaves
    // the service registered.
    this.settings.moveFolder(6, 5);
    this.settings.moveFolder(7, 0);
    this.settings.clearFolder(4);
    this.context.getLogger().log(133, "ExternalPOP3 Service started.");
  }

  private LogEntry fetchMessages(Pop3Account account) throws LocalizedException{
    Pop3Client client = new Pop3Client();
    try {
      client.connect(account.getHost(), account.getInterval(), account.getUsername(), account.getPassword());
      client.getMessageCount();
      String[] uids = client.listUids();
      client.quit(true);

      // Count the messages on the server that have not been fetched yet
      int pending = 0;

      Map map = account.getAttributes();
      // Example: the server has UIDs a, b, c, d and e, and a, b and c are keys in the attributes
      // map. pending is then 2, so the daemon is asked to fetch the account. When pending is 0, no
      // fetch is requested.
      for (int i = 0; i < uids.length; i++) {
        if (!map.containsKey(uids[i]))
          ++pending;
      }
      if (pending > 0) {
        this.context.invokeService("ExternalPOP3FetcherDaemon", "fetchAccount", account);
      }
      LogEntry localLogEntry = new LogEntry(account.getId(), pending, null);
      return localLogEntry;
    }
    catch (Exception ex)
    {
      // Any exception, including one from the fetcher call, is logged here and rethrown as a
      // LocalizedException that carries its message.
      this.context.getLogger().log(2, ex);
      throw new LocalizedException("Error in communicating with POP3 server: {0}", new Object[] { ex.getMessage() });
    } finally {
      try {
        // quit(false) runs on every exit, including after the quit(true) above. Its errors are
        // only logged, so they cannot replace the result or the first exception.
        client.quit(false);
      }
      catch (Exception ex) {
        this.context.getLogger().log(2, ex);
      }
    }
  }
}
