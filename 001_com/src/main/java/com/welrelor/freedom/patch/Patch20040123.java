/*
 * Adds recurrence fields to CALENDAREVENTDATUM: rectype, seven day-of-week flags, recenddate and
 * recinterval. It then sets rectype to 0 on every row. Each dialect gets its own flag and date
 * types: BIT and datetime for code 0, boolean and timestamp for codes 1 and 3, and tinyint and
 * datetime for code 4.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.persistency.query.UpdateQuery;

public class Patch20040123 implements Patch {
    public void destroy() throws Exception {
    }

    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20040123...");
        // database type codes: 0 SQL Server, 1 PostgreSQL, 4 MySQL
        switch (DatabaseType.getDatabaseTypeCode()) {
        case 0:
            new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD rectype INT").createUpdate().executeUpdate();
            // Names are built by appending i, so i runs from 0 to 6 and yields recdayofweek0
            // through recdayofweek6; for example, i = 3 adds recdayofweek3 BIT.
            for (int i = 0; i < 7; i++) {
                new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD recdayofweek" + i + " BIT").createUpdate()
                        .executeUpdate();
            }
            new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD recenddate datetime").createUpdate().executeUpdate();
            new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD recinterval INT").createUpdate().executeUpdate();
            break;

        case 1:
        case 3:
            new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN rectype INT").createUpdate().executeUpdate();
            for (int i = 0; i < 7; i++) {
                new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN recdayofweek" + i + " boolean").createUpdate()
                        .executeUpdate();
            }
            new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN recenddate timestamp").createUpdate()
                    .executeUpdate();
            new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN recinterval INT").createUpdate().executeUpdate();
            break;

        case 4:
            new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN rectype INT").createUpdate().executeUpdate();
            for (int i = 0; i < 7; i++) {
                new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN recdayofweek" + i + " tinyint").createUpdate()
                        .executeUpdate();
            }
            new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN recenddate datetime").createUpdate()
                    .executeUpdate();
            new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN recinterval INT").createUpdate().executeUpdate();
            break;

        // An unknown code adds no columns, yet the UPDATE below still runs.
        default:
            break;
        }

        // With no WHERE clause, every existing event gets rectype 0.
        UpdateQuery q = new SqlQuery("UPDATE CALENDAREVENTDATUM SET rectype=?").createUpdate();
        q.setInt(1, 0);
        q.executeUpdate();
    }
}
