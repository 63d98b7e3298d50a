/*
 * Adds a bigint reminderdelta column to CALENDAREVENTDATUM. All branches use the same type. SQL
 * Server (code 0) differs only by omitting COLUMN, and codes 1, 3 and 4 run identical statements.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.store.SqlQuery;

public class Patch20040124 implements Patch {
    public void destroy() throws Exception {
    }

    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20040124...");
        // database type codes: 0 SQL Server, 1 PostgreSQL, 4 MySQL
        switch (DatabaseType.getDatabaseTypeCode()) {
        case 0:
            new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD reminderdelta bigint").createUpdate().executeUpdate();
            break;
        case 1:
        case 3:
            new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN reminderdelta bigint").createUpdate()
                    .executeUpdate();
            break;
		case 4:
			new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN reminderdelta bigint").createUpdate().executeUpdate();
            break;

        // Any other code adds no column and raises no error.
        default:
            break;
        }
    }
}
