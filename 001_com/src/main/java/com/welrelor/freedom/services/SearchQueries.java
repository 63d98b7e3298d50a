/*
 * Batch query listing user accounts whose username matches a LIKE pattern, sorted by username;
 * each result row is built into a new UserAccount.
 */
package com.welrelor.freedom.services;

class SearchQueries extends com.welrelor.freedom.store.SqlBatchBase {

    protected com.welrelor.persistency.SqlPersistentObject createChild2() throws Exception {
        return new com.welrelor.freedom.accounts.UserAccount();
    }

    protected String createStatement() {
        return "SELECT * FROM USERS WHERE username LIKE ? ORDER BY username ASC";
    }

    private SearchQueries(CommunityService service) {
    }

    SearchQueries(CommunityService service, AccessMarker uCount) {
        this(service);
    }
}
