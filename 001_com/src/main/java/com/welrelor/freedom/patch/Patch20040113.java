/*
 * Adds a deletedate column to DATUM and then sets it to the value 0L on every existing row. The
 * column type depends on the code: datetime for 0 and 4, timestamp for 1 and 3.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.persistency.query.UpdateQuery;

public class Patch20040113 implements Patch {
    public void destroy() throws Exception {
    }

    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20040113...");
        // database type codes: 0 SQL Server, 1 PostgreSQL, 4 MySQL
        switch (DatabaseType.getDatabaseTypeCode()) {
        case 0:
            new SqlQuery("ALTER TABLE DATUM ADD deletedate datetime").createUpdate().executeUpdate();
            break;
        case 1:
        case 3:
            new SqlQuery("ALTER TABLE DATUM ADD COLUMN deletedate timestamp").createUpdate().executeUpdate();
            break;
		case 4:
			new SqlQuery("ALTER TABLE DATUM ADD COLUMN deletedate datetime").createUpdate().executeUpdate();
			break;
        // An unknown code adds no column but still falls through to the UPDATE below.
        default:
            break;
        }

        // The statement has no WHERE clause, so every DATUM row receives the bound value.
        UpdateQuery q = new SqlQuery("UPDATE DATUM SET deletedate=?").createUpdate();
        q.setTimestamp(1, 0L);
        q.executeUpdate();
    }
}
