/*
 * Builds the query for POP3 accounts in the account table, filtered by optional lower and upper
 * username bounds read from the owning fetcher and by a daemon flag; the fetcher binds the
 * parameters in the order this query adds them.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.account.Pop3Account;
import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.SqlPersistentObject;

/**
 * Query which returns pop3 accounts which should be fetched externally.
 */
class AccountQuery extends SqlStatementBase {

    private final ExternalPop3Fetcher fetcher;

    public boolean alwaysUseEquals() {
        return false;
    }

    /**
     * Conditions are added in the order from, to, daemon, and ExternalPop3Fetcher.run binds
     * parameters by position in that same order, so reordering or adding a condition here must be
     * matched there.
     */
    protected void configure(FieldNameVisitor visitor) {
        if (fetcher.fromAddress != null) visitor.addFieldName("username >= ");
        if (fetcher.toAddress != null) visitor.addFieldName("username < ");
        visitor.addFieldName("daemon = ");
    }

    protected SqlPersistentObject createChild2() {
        return new Pop3Account();
    }

    protected String getTableName() throws Exception {
        return Pop3Account.getAccountTableName();
    }

    AccountQuery(ExternalPop3Fetcher fetcher) {
        this.fetcher = fetcher;
    }

}
