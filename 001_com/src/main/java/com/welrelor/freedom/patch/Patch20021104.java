/*
 * Adds a nullable hashtml flag column to MESSAGEDATUM, using each database's flag type and ALTER
 * syntax. No UPDATE follows, so existing messages keep null in the new column, and unknown type
 * codes throw without altering anything.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20021104 implements Patch {
	public void destroy() {
	}

	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1, "Applying Patch 20021104...");

        switch(DatabaseType.getDatabaseTypeCode()) {
			case 0: // SQL Server
            {
                // SQL Server has no boolean type, so bit holds 0 or 1.
                new SqlQuery("ALTER TABLE MESSAGEDATUM ADD hashtml bit").prepareUpdate().executeUpdate();
                break;
            }
            case 1: // PostgreSQL
            {
                new SqlQuery("ALTER TABLE MESSAGEDATUM ADD hashtml boolean").prepareUpdate().executeUpdate();
                break;
            }
            case 2: // HSQLDB
            {
                // HSQLDB needs the COLUMN keyword after ADD.
                new SqlQuery("ALTER TABLE MESSAGEDATUM ADD COLUMN hashtml bit").prepareUpdate().executeUpdate();
                break;
            }
            default:
                throw new Exception("Unknown db type");
        }
	}
}
