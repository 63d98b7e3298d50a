/*
 * Creates the MAILFILTERACTIONDATUM table, holding an integer action and a required dest string
 * for each ID that exists in DATUM. Rows are deleted along with their DATUM row. init stores the
 * context, logs, and calls create, which chooses DDL by database type code. SQL Server adds its
 * key constraints in separate ALTERs, PostgreSQL uses three constraint triggers for the reference,
 * and HSQLDB declares everything in one statement. Unknown codes throw.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20021029b implements Patch {
	private ServerContext server;

	public void destroy() {
	}

	public void init(ServerContext server) throws Exception{
		this.server=server;
		server.getLogger().log(1, "Applying Patch 20021029b...");

		create();
	}

	private void create() throws Exception{
		switch(DatabaseType.getDatabaseTypeCode()){
			// dest is capped at 512 characters only on SQL Server; PostgreSQL text and HSQLDB
			// LONGVARCHAR have no such length limit.
			case 0:{ // SQL Server
				new SqlQuery("CREATE TABLE [dbo].[MAILFILTERACTIONDATUM] ("
					+"[ID] [bigint] NOT NULL ,"
					+"[action] [int] NOT NULL ,"
					+"[dest] [nvarchar] (512) NOT NULL ,"
					+") ON [PRIMARY]").prepareUpdate().executeUpdate();

				// This alters the table just created, so it has to run after the CREATE.
				new SqlQuery("ALTER TABLE [dbo].[MAILFILTERACTIONDATUM] WITH NOCHECK ADD"
					+" CONSTRAINT [PK_MAILFILTERACTIONDATUM] PRIMARY KEY  CLUSTERED"
					+" ( "
					+"[ID]"
					+" ) "
					+" ON [PRIMARY]").prepareUpdate().executeUpdate();

				// ON DELETE CASCADE drops an action row together with its DATUM row.
				new SqlQuery("ALTER TABLE [dbo].[MAILFILTERACTIONDATUM] ADD"
					+" CONSTRAINT [FK_MAILFILTERACTIONDATUM_DATUM] FOREIGN KEY"
					+" ( "
					+"[ID]"
					+" ) REFERENCES [dbo].[DATUM]"
					+" ( "
					+"[ID]"
					+" ) ON DELETE CASCADE").prepareUpdate().executeUpdate();
				break;
			}
			// The key is inline; the reference to datum is enforced by the three triggers that
			// follow.
			case 1:{ // PostgreSQL
				new SqlQuery("CREATE TABLE mailfilteractiondatum ("
					+"id bigint NOT NULL,"
					+"action integer NOT NULL,"
					+"dest text NOT NULL,"
					+"Constraint \"mailfilteractiondatum_pkey\" Primary Key (\"id\")"
					+")").prepareUpdate().executeUpdate();

				// This rejects an insert or update whose id has no row in datum.
				new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_mailfilteractiondatum_datum\" AFTER INSERT OR UPDATE"
					+" ON \"mailfilteractiondatum\"  "
					+"FROM \"datum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW "
					+"EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_mailfilteractiondatum_datum', 'mailfilteractiondatum', 'datum', "
					+"'UNSPECIFIED', 'id', 'id')").prepareUpdate().executeUpdate();

				// Deleting a datum row deletes its action row too.
				new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_mailfilteractiondatum_datum\" AFTER DELETE ON \"datum\"  "
					+"FROM \"mailfilteractiondatum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE "
					+"PROCEDURE \"RI_FKey_cascade_del\" ('fk_mailfilteractiondatum_datum', 'mailfilteractiondatum', 'datum', "
					+"'UNSPECIFIED', 'id', 'id')").prepareUpdate().executeUpdate();

				// Changing a datum id that an action row still references is rejected.
				new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_mailfilteractiondatum_datum\" AFTER UPDATE ON \"datum\"  FROM "
					+"\"mailfilteractiondatum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE "
					+"PROCEDURE \"RI_FKey_noaction_upd\" ('fk_mailfilteractiondatum_datum', 'mailfilteractiondatum', 'datum', "
					+"'UNSPECIFIED', 'id', 'id')").prepareUpdate().executeUpdate();
				break;
			}
			case 2:{ // HSQLDB

				// HSQLDB declares the primary key, the foreign key and the cascade inline.
				new SqlQuery("CREATE CACHED TABLE MAILFILTERACTIONDATUM"
					+"("
					+"ID BIGINT NOT NULL PRIMARY KEY,"
					+"ACTION INTEGER NOT NULL,"
					+"DEST LONGVARCHAR NOT NULL,"
					+"CONSTRAINT FK_MAILFILTERACTIONDATUM_DATUM FOREIGN KEY(ID) REFERENCES DATUM(ID) ON DELETE CASCADE"
					+")").prepareUpdate().executeUpdate();
				// This refers to the new table, so it must follow its creation.
				new SqlQuery("SET TABLE MAILFILTERACTIONDATUM INDEX '-1 0'").prepareUpdate().executeUpdate();
				break;
			}
			// Any code other than 0, 1 or 2 throws before any table is created.
			default:
				throw new Exception("Unknown db type");
		}
    }
}
