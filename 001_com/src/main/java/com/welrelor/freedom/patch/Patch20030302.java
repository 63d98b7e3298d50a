/*
 * Adds a pop3id text column to MAILDATUM together with an index on it, with engine-specific syntax
 * for codes 0, 1 and 2; any other code throws.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20030302 implements Patch
{
	public Patch20030302() {
	}

	public void init(ServerContext cs)
		throws Exception
	{
		cs.getLogger().log(1, "Applying Patch 20030302...");

		switch (DatabaseType.getDatabaseTypeCode())
		{
			case 0: // SQL Server
				new SqlQuery("ALTER TABLE MAILDATUM ADD pop3id [nvarchar] (512)").prepare().execute();
				// The index is created only after the column exists and is not unique, so several
				// rows may hold the same pop3id or none.
				new SqlQuery("CREATE INDEX [IX_POP3ID] ON [dbo].[MAILDATUM]([pop3id]) ON [PRIMARY]").prepare().execute();
				break;

			case 1: // PostgreSQL
				new SqlQuery("ALTER TABLE maildatum ADD pop3id text").prepare().execute();
				new SqlQuery("CREATE INDEX ix_pop3id ON maildatum USING btree (pop3id)").prepare().execute();
				break;

			case 2: // HSQLDB
				new SqlQuery("ALTER TABLE MAILDATUM ADD COLUMN pop3id LONGVARCHAR").prepare().execute();
				new SqlQuery("CREATE INDEX IX_POP3ID ON MAILDATUM(pop3id)").prepare().execute();
				break;

			default:
				throw new Exception("Invalid DB type for this patch: " + DatabaseType.getDatabaseTypeCode());
		}
	}

	public void destroy() throws Exception {
	}
}
