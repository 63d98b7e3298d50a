/*
 * Creates MESSAGE_DATUM_BODY, keyed by message ID and holding the body text, and adds an fsize
 * column to MESSAGEDATUM. The statements differ by database type code. Code 0 builds the table,
 * the primary key and a cascading foreign key in three statements, with a server reload after
 * each. Code 1 declares the key inline and adds one constraint trigger. Any other code throws
 * before MESSAGEDATUM is altered. init stores the server context before calling create, because
 * create reads it for the reloads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20020516 implements Patch {
	public void destroy() {
	}

	public void init(ServerContext server) throws Exception {
		this.server = server;
		server.getLogger().log(1, "Applying Patch 20020516...");
		create();
	}

	private void create() throws Exception {
		switch (DatabaseType.getDatabaseTypeCode()) {
			case 0:
				// Create table for data read from storage.
				new SqlQuery("CREATE TABLE MESSAGE_DATUM_BODY ("
					+ " \t[ID] [bigint] NOT NULL ,"
					+ " \t[body] [ntext] NOT NULL"
					+ ")")
					.createUpdate().executeUpdate();
				server.reload();
				// Make table ID column unique/primary key.
				new SqlQuery("ALTER TABLE MESSAGE_DATUM_BODY WITH NOCHECK ADD"
					+ " \tCONSTRAINT [PK_MESSAGE_DATUM_BODY] PRIMARY KEY  CLUSTERED"
					+ " \t("
					+ "\t\t[ID]"
					+ "\t)"
				).createUpdate().executeUpdate();
				server.reload();
				// Add constraint for data to be only in these Datum objects
				new SqlQuery("ALTER TABLE MESSAGE_DATUM_BODY ADD"
					+ " \tCONSTRAINT [FK_MESSAGE_DATUM_BODY_MESSAGEDATUM] FOREIGN KEY"
					+ " \t("
					+ "\t\t[ID]"
					+ "\t) REFERENCES [dbo].[MESSAGEDATUM] ("
					+ "\t\t[ID]"
					+ "\t) ON DELETE CASCADE"
				).createUpdate().executeUpdate();
				// The foreign key just added carries ON DELETE CASCADE, so deleting a MESSAGEDATUM
				// row also removes its body row.
				server.reload();
				break;
			case 1:
				new SqlQuery("CREATE TABLE message_datum_body ("
					+ "\tid bigint NOT NULL,"
					+ "\tbody text NOT NULL,"
					+ "\tConstraint PK_MESSAGE_DATUM_BODY Primary Key (id)"
					+ ")").createUpdate().executeUpdate();
				// This trigger only checks inserted or updated message_datum_body rows against
				// messagedatum. Nothing in this branch removes a body when its message is deleted.
				new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_message_datum_body_messagedatum\" "
					+ "AFTER INSERT OR UPDATE ON \"message_datum_body\" "
					+ " FROM \"messagedatum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW "
					+ "EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_message_datum_body_messagedatum', 'message_datum_body', 'messagedatum', 'UNSPECIFIED', 'id', 'id')")
					.createUpdate().executeUpdate();
				break;
			default:
		    	throw new Exception("Unknown db type");
    	}
		new SqlQuery("ALTER TABLE MESSAGEDATUM ADD fsize bigint").createUpdate().executeUpdate();
	}
	private ServerContext server;
}
