/*
 * One-shot timer task created by ExternalPop3Fetcher.rescheduleAccount. It loads the account by id
 * from AccountRegistry and passes it to fetchAccount, so the duplicate check in pendingAccounts
 * still applies, and it brackets the work with handleCode(1) and shutdown on the fetcher's
 * context.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.account.AccountRegistry;
import com.welrelor.freedom.account.Pop3Account;

import java.util.TimerTask;

class FetchTask extends TimerTask {

    private final ExternalPop3Fetcher fetcher;
    private final long accountId;

    public void run() {
        try {
            ExternalPop3Fetcher.getContext(fetcher).handleCode(1);
            Pop3Account account = AccountRegistry.getInstance().loadAccount(accountId);
            if (ExternalPop3Fetcher.isCopyToInbox(fetcher)) {
                account.getRemoteId();
            }
            fetcher.fetchAccount(account);
        } catch (Throwable e) {
            ExternalPop3Fetcher.getContext(fetcher).getLogger().log(0, e);
            try {
                ExternalPop3Fetcher.getContext(fetcher).initialize();
            } catch (Exception e2) {
            }
        } finally {
            try {
                ExternalPop3Fetcher.getContext(fetcher).shutdown();
            } catch (Exception e) {
            }
        }
    }

    FetchTask(ExternalPop3Fetcher fetcher, long accountId) {
        this.fetcher = fetcher;
        this.accountId = accountId;
    }



}
