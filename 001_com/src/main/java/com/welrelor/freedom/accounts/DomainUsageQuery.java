/*
 * Builds the SQL that reads rows of DOMAIN_NUMUSERS sorted by numusers, picking the paging syntax
 * from the current database type code, and creates a UserDomain as the child object. The
 * direction, limit and offset set by the constructors are read each time the statement is built.
 */
package com.welrelor.freedom.accounts;

class DomainUsageQuery extends com.welrelor.freedom.store.SqlBatchBase {
    protected String createStatement() {
        String query;
        // Each type code gets its own dialect: case 1 leaves limit and offset as bind parameters,
        // while case 0 writes them straight into TOP clauses.
        switch (com.welrelor.freedom.support.DatabaseType.getDatabaseTypeCode()){
            case 1:
                query = "SELECT D.* FROM DOMAIN_NUMUSERS AS D ORDER BY D.numusers" +
                  (ascending ? " ASC" : " DESC") + " LIMIT ? OFFSET ?";
                break;
            case 2: 
                query = "SELECT LIMIT ? ? D.* FROM DOMAIN_NUMUSERS AS D " +
                        "ORDER BY numusers"+
                        ((ascending ? " ASC" : " DESC"));
                break;
            case 3: 
                query = "SELECT D.* FROM DOMAIN_NUMUSERS AS D " +
                        "ORDER BY D.numusers"+
                        ((ascending ? " ASC" : " DESC"));
                break;
            case 0:
                // Example with limit 10, offset 20, ascending: the inner TOP 20 picks the first 20
                // IDs, and the outer TOP 10 takes the next 10. Both ORDER BY clauses must use the
                // same direction so that the skipped rows are the first rows of the outer order.
                query = "SELECT TOP "+limit+" D.* FROM DOMAIN_NUMUSERS AS D "+
                    "WHERE D.ID NOT IN ("+
                    "SELECT TOP "+offset+" D1.ID FROM DOMAIN_NUMUSERS AS D1 " +
                    "ORDER BY D1.numusers"+
                    ((ascending ? " ASC" : " DESC"))+")"+
                    " ORDER BY D.numusers"+
                    ((ascending ? " ASC" : " DESC"));
                break;
            case 4:
                query = "SELECT * FROM USERDOMAIN";
                break;
            default: 
                // An unknown type code fails here, and the code appears in the message.
                throw new RuntimeException("Illegal db type: "+com.welrelor.freedom.support.DatabaseType.getDatabaseTypeCode());
        }
        return query;
    }

    protected com.welrelor.persistency.SqlPersistentObject createChild2() throws Exception {
        return new UserDomain();
    }
    /**
     * Only case 0 reads offset and limit; they go into the SQL text rather than being bound.
     */
    private int offset;
    private int limit;
    private boolean ascending;

    DomainUsageQuery(DomainPager pager, boolean ascending, int limit, int offset) {
        this(pager, ascending);
        this.limit = limit;
        this.offset = offset;
    }
    
    /**
     * Sets only the direction; limit and offset stay 0 unless the four-argument constructor is
     * used.
     */
    DomainUsageQuery(DomainPager pager, boolean ascending) {
        this.ascending = ascending;
    }
}
