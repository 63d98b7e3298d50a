/*
 * Creates the MAILFILTERMATCHDATUM table, holding an integer type and a required match text for
 * each ID that exists in DATUM. Rows are removed when their DATUM row is deleted. init stores the
 * context, logs, and calls create, which picks DDL by database type code. SQL Server adds the key
 * constraints in separate ALTERs, PostgreSQL enforces the reference with three constraint
 * triggers, and HSQLDB declares everything inline. Unknown codes throw.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20021029a implements Patch
{
	private ServerContext server;

	public void destroy() {
	}

	public void init(ServerContext server) throws Exception{
		this.server=server;
		server.getLogger().log(1, "Applying Patch 20021029a...");

		create();
	}

	private void create() throws Exception{
		switch(DatabaseType.getDatabaseTypeCode()){
			// TEXTIMAGE_ON [PRIMARY] tells SQL Server where to store the ntext match column.
			case 0:{ // SQL Server
				new SqlQuery("CREATE TABLE [dbo].[MAILFILTERMATCHDATUM] ("
					+"[ID] [bigint] NOT NULL ,"
					+"[type] [int] NOT NULL ,"
					+"[match] [ntext] NOT NULL ,"
					+") ON [PRIMARY] TEXTIMAGE_ON [PRIMARY]").prepareUpdate().executeUpdate();

				// This must follow the CREATE because it alters the new table. It also must
				// precede nothing else, since the foreign key is independent of it.
				new SqlQuery("ALTER TABLE [dbo].[MAILFILTERMATCHDATUM] WITH NOCHECK ADD"
					+" CONSTRAINT [PK_MAILFILTERMATCHDATUM] PRIMARY KEY  CLUSTERED"
					+" ( "
					+"[ID]"
					+" ) "
					+" ON [PRIMARY]").prepareUpdate().executeUpdate();

				// ON DELETE CASCADE removes a match row when its DATUM row is deleted.
				new SqlQuery("ALTER TABLE [dbo].[MAILFILTERMATCHDATUM] ADD"
					+" CONSTRAINT [FK_MAILFILTERMATCHDATUM_DATUM] FOREIGN KEY"
					+" ( "
					+"[ID]"
					+" ) REFERENCES [dbo].[DATUM]"
					+" ( "
					+"[ID]"
					+" ) ON DELETE CASCADE").prepareUpdate().executeUpdate();
				break;
			}
			// The key is declared inline here, and the foreign key is emulated by the three
			// triggers below.
			case 1:{ // PostgreSQL
				new SqlQuery("CREATE TABLE mailfiltermatchdatum ("
					+"id bigint NOT NULL,"
					+"type integer NOT NULL,"
					+"match text NOT NULL,"
					+"Constraint \"mailfiltermatchdatum_pkey\" Primary Key (\"id\")"
					+")").prepareUpdate().executeUpdate();

				// This rejects an insert or update whose id is missing from datum.
				new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_mailfiltermatchdatum_datum\" AFTER INSERT OR UPDATE"
					+" ON \"mailfiltermatchdatum\"  "
					+"FROM \"datum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW "
					+"EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_mailfiltermatchdatum_datum', 'mailfiltermatchdatum', 'datum', "
					+"'UNSPECIFIED', 'id', 'id')").prepareUpdate().executeUpdate();

				// When a datum row is deleted, this deletes its match row.
				new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_mailfiltermatchdatum_datum\" AFTER DELETE ON \"datum\"  "
					+"FROM \"mailfiltermatchdatum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE "
					+"PROCEDURE \"RI_FKey_cascade_del\" ('fk_mailfiltermatchdatum_datum', 'mailfiltermatchdatum', 'datum', "
					+"'UNSPECIFIED', 'id', 'id')").prepareUpdate().executeUpdate();

				// This blocks changing a datum id that a match row still references.
				new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_mailfiltermatchdatum_datum\" AFTER UPDATE ON \"datum\"  FROM "
					+"\"mailfiltermatchdatum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE "
					+"PROCEDURE \"RI_FKey_noaction_upd\" ('fk_mailfiltermatchdatum_datum', 'mailfiltermatchdatum', 'datum', "
					+"'UNSPECIFIED', 'id', 'id')").prepareUpdate().executeUpdate();
				break;
			}
			case 2:{ // HSQLDB
				// On HSQLDB, match is LONGVARCHAR, an unbounded counterpart of ntext and text.
				new SqlQuery("CREATE CACHED TABLE MAILFILTERMATCHDATUM"
					+"("
					+"ID BIGINT NOT NULL PRIMARY KEY,"
					+"TYPE INTEGER NOT NULL,"
					+"MATCH LONGVARCHAR NOT NULL,"
					+"CONSTRAINT FK_MAILFILTERMATCHDATUM_DATUM FOREIGN KEY(ID) REFERENCES DATUM(ID) ON DELETE CASCADE"
					+")").prepareUpdate().executeUpdate();
				// This names the new table, so it must run after the CREATE.
				new SqlQuery("SET TABLE MAILFILTERMATCHDATUM INDEX '-1 0'").prepareUpdate().executeUpdate();
				break;
			}
			// Reached for any code other than 0, 1 or 2, before any DDL runs.
			default:
				throw new Exception("Unknown db type");
		}
    }
}
