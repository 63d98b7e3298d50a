/*
 * Drops MESSAGEDATUM.bodypath and makes fsize and nattachments NOT NULL, with steps chosen by
 * database type code. Code 0 alters the table in place. Code 1 copies the kept columns to temp,
 * recreates messagedatum with NOT NULL columns and a primary key, copies the rows back, drops temp
 * and adds an insert/update check trigger against datum. Any other code throws. Every row must
 * already hold fsize and nattachments, since a NULL makes either the NOT NULL change or the copy
 * back fail.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20020516b implements Patch {
	public void destroy() {
	}
	public void init(ServerContext server) throws Exception {
		this.server = server;
		server.getLogger().log(1, "Applying Patch 20020516b...");
		delete();
	}
	private void delete() throws Exception {
		switch (DatabaseType.getDatabaseTypeCode()) {
			case 0:
				new SqlQuery("ALTER TABLE MESSAGEDATUM DROP COLUMN bodypath").createUpdate().executeUpdate();
				new SqlQuery("ALTER TABLE MESSAGEDATUM ALTER COLUMN fsize bigint NOT NULL").createUpdate().executeUpdate();
				new SqlQuery("ALTER TABLE MESSAGEDATUM ALTER COLUMN nattachments integer NOT NULL").createUpdate().executeUpdate();
				break;
			case 1:
				// Only the listed columns are kept. Their order matches the new table, which the
				// positional INSERT ... SELECT * below relies on.
				new SqlQuery("CREATE TABLE temp AS SELECT id, fromfield, subject, datefield, nattachments, fsize FROM messagedatum").createUpdate().executeUpdate();
				new SqlQuery("DROP TABLE messagedatum").createUpdate().executeUpdate();
				new SqlQuery("CREATE TABLE messagedatum ("
					+ "\tid bigint NOT NULL,"
					+ "\tfromfield text NOT NULL,"
					+ "\tsubject text NOT NULL,"
					+ "\tdatefield timestamp with time zone NOT NULL,"
					+ "\tnattachments integer NOT NULL,"
					+ "\tfsize bigint NOT NULL,"
					+ "\tConstraint messagedatum_pkey Primary Key (id)"
					+ ")").createUpdate().executeUpdate();
				new SqlQuery("INSERT INTO messagedatum SELECT * FROM temp").createUpdate().executeUpdate();
				new SqlQuery("DROP TABLE temp").createUpdate().executeUpdate();
				new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_messagedatum_datum\" "
					+ "AFTER INSERT OR UPDATE ON \"messagedatum\" "
					+ " FROM \"datum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW "
					+ "EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_messagedatum_datum', 'messagedatum', 'datum', 'UNSPECIFIED', 'id', 'id')")
					.createUpdate().executeUpdate();
				break;
			default:
		    	throw new Exception("Unknown db type");
	    }
	}
	private ServerContext server;
}
