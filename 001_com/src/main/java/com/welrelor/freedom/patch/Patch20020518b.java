/*
 * Removes the bodyPath column from MAILDATUM, branching on the database type code. On SQL Server,
 * delete drops the column in place and makes fsize and nattachments NOT NULL. On PostgreSQL, it
 * rebuilds the table through a temporary copy and then restores the foreign-key check against
 * datum. Any other code throws before a statement runs.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20020518b implements Patch
{
	private ServerContext server;

	public Patch20020518b()
	{
	}

	public void destroy() {
	}

	public void init(ServerContext server) throws Exception
	{
		this.server = server;

		server.getLogger().log(1, "Applying Patch 20020518b...");
		delete();
	}

	private void delete() throws Exception 
	{
		switch (DatabaseType.getDatabaseTypeCode())
		{
		case 0: // SQL Server
		{
			// SQL Server alters the table in place; each ALTER COLUMN ... NOT NULL fails if an
			// existing row holds a null in that column.
			new SqlQuery("ALTER TABLE MAILDATUM DROP COLUMN bodyPath").prepareUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE MAILDATUM ALTER COLUMN fsize bigint NOT NULL").prepareUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE MAILDATUM ALTER COLUMN nattachments integer NOT NULL").prepareUpdate().executeUpdate();
			break;
		}
		case 1: // PostgreSQL
		{
			// The copy names its columns, so bodyPath is left behind. The later INSERT ... SELECT
			// * depends on this column order matching the new table exactly.
			new SqlQuery("CREATE TABLE temp AS SELECT id, ffrom, fto, fcc, fbcc, fsubject, fdate, fread,"
                         +" nattachments, fsize, hashtml FROM maildatum").prepareUpdate().executeUpdate();
            // Nulls in the copy become 0 and false before the rows are moved back.
            new SqlQuery("update temp set fsize=0 where fsize is null").prepareUpdate().executeUpdate();
            new SqlQuery("update temp set hashtml=false where hashtml is null").prepareUpdate().executeUpdate();
			// Dropping the table also drops its triggers, so the foreign-key trigger has to be
			// recreated at the end.
			new SqlQuery("DROP TABLE maildatum").prepareUpdate().executeUpdate();
			new SqlQuery("CREATE TABLE maildatum ("
                        +"\tid bigint NOT NULL,"
						+"\tffrom text NOT NULL,"
						+"\tfto text NOT NULL,"
						+"\tfcc text NOT NULL," 
						+"\tfbcc text NOT NULL,"
						+"\tfsubject text NOT NULL,"
						+"\tfdate timestamp with time zone NOT NULL,"
						+"\tfread boolean NOT NULL,"
						+"\tnattachments integer NOT NULL,"
						+"\tfsize bigint,"
						+"   hashtml boolean,"
						+"\tConstraint maildatum_pkey Primary Key (id)"
						+")").prepareUpdate().executeUpdate();
			// Rows must be copied back before temp is dropped, or the mail data is lost.
			new SqlQuery("INSERT INTO maildatum SELECT * FROM temp").prepareUpdate().executeUpdate();
			new SqlQuery("DROP TABLE temp").prepareUpdate().executeUpdate();
			// PostgreSQL's built-in check function rejects an insert or update whose id has no row
			// in datum.
			new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_maildatum_datum\" AFTER INSERT OR UPDATE ON \"maildatum\" "
						+" FROM \"datum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_check_ins\" "
						+"('fk_maildatum_datum', 'maildatum', 'datum', 'UNSPECIFIED', 'id', 'id')").prepareUpdate().executeUpdate();
			break;
		}
		default:
			throw new Exception("Unknown db type");
		
		}
	}
}
