/*
 * Adds three columns to CALENDAREVENTDATUM: an integer etype and the flags has_due_date and
 * completed. init branches on the database type code and issues the same four statements in each
 * database's syntax. The columns are added without NOT NULL, so the closing UPDATE is what gives
 * existing rows defined values.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20020606 implements Patch
{
	public Patch20020606()
	{
	}

	public void destroy() throws Exception
	{
	}

	public void init(ServerContext server) throws Exception
	{
		server.getLogger().log(1, "Applying Patch 20020606...");

		// HSQLDB needs the COLUMN keyword and upper-case type names. The other two databases
		// accept ADD with their own type names.
		switch (DatabaseType.getDatabaseTypeCode()) 
		{
		case 0: // SQL Server
			new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD etype int").prepareUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD has_due_date bit").prepareUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD completed bit").prepareUpdate().executeUpdate();
			// SQL Server bit columns take 0 and 1 rather than boolean literals, so false is
			// written as 0.
			new SqlQuery("UPDATE CALENDAREVENTDATUM set etype=0, has_due_date=0, completed=0").prepareUpdate().executeUpdate();
			break;
		case 1: // PostgreSQL
			new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD etype int4").prepareUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD has_due_date boolean").prepareUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD completed boolean").prepareUpdate().executeUpdate();
			// The backfill must follow all three ALTERs because it names each new column.
			new SqlQuery("UPDATE CALENDAREVENTDATUM set etype=0, has_due_date=false, completed=false").prepareUpdate().executeUpdate();
			break;
		case 2: // HSQLDB
			new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN etype INTEGER").prepareUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN has_due_date BIT").prepareUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE CALENDAREVENTDATUM ADD COLUMN completed BIT").prepareUpdate().executeUpdate();
			new SqlQuery("UPDATE CALENDAREVENTDATUM SET etype=0, has_due_date=false, completed=false").prepareUpdate().executeUpdate();
			break;
		// An unrecognized code fails before any column is added, and the message carries that
		// code.
		default:
			throw new Exception("Invalid DB type for this patch: "+DatabaseType.getDatabaseTypeCode());
		}
	}
}
