/*
 * Adds a nullable replyto column to MAILDATUM using each database's text type and ALTER syntax.
 * Any unknown type code throws before anything changes.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20020925 implements Patch {
	public Patch20020925() {
	}

	public void destroy() {
	}

	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1, "Applying Patch 20020925...");

		switch(DatabaseType.getDatabaseTypeCode()) {
		case 0: { // SQL Server
			// ntext holds long Unicode text on SQL Server, matching the unbounded text type used
			// for PostgreSQL.
			new SqlQuery("ALTER TABLE MAILDATUM ADD replyto ntext").prepareUpdate().executeUpdate();
			break;
		}
		case 1: { // PostgreSQL
			new SqlQuery("ALTER TABLE MAILDATUM ADD replyto text").prepareUpdate().executeUpdate();
			break;
		}
		case 2: { // HSQLDB
			new SqlQuery("ALTER TABLE MAILDATUM ADD COLUMN replyto VARCHAR").prepareUpdate().executeUpdate();
			break;
		}
		default:
			throw new Exception("Unknown db type");
		}
	}
}
