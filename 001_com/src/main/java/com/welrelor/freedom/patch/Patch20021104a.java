/*
 * Adds a nullable htmlbody column to MESSAGE_DATUM_BODY for each supported database type code. SQL
 * Server and PostgreSQL get unbounded text types, and any other code throws with nothing altered.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20021104a implements Patch {
	public void destroy() {
	}

	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1, "Applying Patch 20021104a...");

        switch(DatabaseType.getDatabaseTypeCode()) {
			case 0:{ // SQL Server
                new SqlQuery("ALTER TABLE MESSAGE_DATUM_BODY ADD htmlbody ntext").prepareUpdate().executeUpdate();
                break;
            }
            case 1:{ // PostgreSQL
                new SqlQuery("ALTER TABLE MESSAGE_DATUM_BODY ADD htmlbody text").prepareUpdate().executeUpdate();
                break;
            }
            case 2:{ // HSQLDB
                // VARCHAR_IGNORECASE makes HSQLDB compare this column's values without regard to
                // case.
                new SqlQuery("ALTER TABLE MESSAGE_DATUM_BODY ADD COLUMN htmlbody VARCHAR_IGNORECASE").prepareUpdate().executeUpdate();
                break;
            }
            default:
                throw new Exception("Unknown db type");
        }
	}
}
