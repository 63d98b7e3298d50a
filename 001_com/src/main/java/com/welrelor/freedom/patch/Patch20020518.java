/*
 * Creates MAIL_DATUM_BODY with an ID key and nullable body and htmlbody text, then adds fsize and
 * hashtml to MAILDATUM. Code 0 builds the table, the primary key and a cascading foreign key to
 * MAILDATUM in three statements, with a server reload after each. Code 1 declares the key inline
 * and adds one constraint trigger against maildatum. The type code is read again afterwards to
 * pick bit or boolean for hashtml. An unknown code throws in the first switch, before MAILDATUM is
 * altered. init must set the server field before create runs, because create uses it for the
 * reloads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

/** Create table for mail bodies, add fsize and hashtml to MAILDATUM. */
public class Patch20020518 implements Patch {
	public void destroy() {
	}
	public void init(ServerContext server) throws Exception {
		this.server = server;
		server.getLogger().log(1, "Applying Patch 20020518...");
		create();
	}
	private void create() throws Exception {
			switch (DatabaseType.getDatabaseTypeCode()) {
				case 0:
					// Create table for data read from storage.
					new SqlQuery("CREATE TABLE MAIL_DATUM_BODY ("
						+ " \t[ID] [bigint] NOT NULL,"
						+ " \t[body] [ntext],"
						+ "\t[htmlbody] [ntext]"
						+ ")")
						.createUpdate().executeUpdate();
					server.reload();
					// Make table ID column unique/primary key.
					new SqlQuery("ALTER TABLE MAIL_DATUM_BODY WITH NOCHECK ADD"
						+ " \tCONSTRAINT [PK_MAIL_DATUM_BODY] PRIMARY KEY CLUSTERED"
						+ " \t("
						+ "\t\t[ID]"
						+ "\t)"
					).createUpdate().executeUpdate();
					server.reload();
					// Add constraint for data to be only in these Datum objects
					new SqlQuery("ALTER TABLE MAIL_DATUM_BODY ADD"
						+ " \tCONSTRAINT [FK_MAIL_DATUM_BODY_MAILDATUM] FOREIGN KEY"
						+ " \t("
						+ "\t\t[ID]"
						+ "\t) REFERENCES [dbo].[MAILDATUM] ("
						+ "\t\t[ID]"
						+ "\t) ON DELETE CASCADE"
					).createUpdate().executeUpdate();
					server.reload();
					break;
				case 1:
					new SqlQuery("CREATE TABLE mail_datum_body ("
						+ "\tid bigint NOT NULL,"
						+ "\tbody text,"
						+ "\thtmlbody text,"
						+ "\tConstraint PK_MAIL_DATUM_BODY Primary Key (id)"
						+ ")").createUpdate().executeUpdate();
					// This trigger only checks inserted or updated mail_datum_body rows against
					// maildatum. Nothing in this branch removes a body when its mail is deleted.
					new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_mail_datum_body_messagedatum\" "
						+ "AFTER INSERT OR UPDATE ON \"mail_datum_body\" "
						+ " FROM \"maildatum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW "
						+ "EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_mail_datum_body_messagedatum', 'mail_datum_body', 'maildatum', 'UNSPECIFIED', 'id', 'id')")
						.createUpdate().executeUpdate();
					break;
				default:
			    	throw new Exception("Unknown db type");
    	}
		new SqlQuery("ALTER TABLE MAILDATUM ADD fsize bigint").createUpdate().executeUpdate();
		switch (DatabaseType.getDatabaseTypeCode()) {
			case 0:
				new SqlQuery("ALTER TABLE MAILDATUM ADD hashtml bit").createUpdate().executeUpdate();
				break;
			case 1:
				new SqlQuery("ALTER TABLE MAILDATUM ADD hashtml boolean").createUpdate().executeUpdate();
				break;
			default:
		    	throw new Exception("Unknown db type");
    	}
	}
	private ServerContext server;
}
