/*
 * For PostgreSQL only (code 1), creates constraint triggers that act as foreign keys. They tie
 * mail_datum_body and message_datum_body to maildatum and messagedatum, and tie maildatum and
 * messagedatum to datum. For any other type code nothing runs and no error is raised. Each link is
 * a group of triggers sharing one constraint name. A delete of the parent row cascades to the
 * child, an update of a referenced parent is checked with no action, and, for the body links, an
 * insert or update of the child checks that its parent exists.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20030304 implements Patch
{
	public Patch20030304() {
	}

	public void init(ServerContext cs)
		throws Exception
	{
		cs.getLogger().log(1, "Applying Patch 20030304...");

		// only PostgreSQL needs these constraint triggers
		if (DatabaseType.getDatabaseTypeCode() == 1)
		{
			// The procedure arguments are, in order: the constraint name, the child table, the
			// parent table, the match type, the child column and the parent column. Both columns
			// are id, so a body row carries the same id as its message row.
			new SqlQuery("CREATE CONSTRAINT TRIGGER fk_maildatum_body AFTER DELETE ON maildatum FROM mail_datum_body NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW\tEXECUTE PROCEDURE \"RI_FKey_cascade_del\" ('fk_maildatum_body', 'mail_datum_body', 'maildatum', 'UNSPECIFIED', 'id', 'id')").prepare().execute();
			new SqlQuery("CREATE CONSTRAINT TRIGGER fk_maildatum_body AFTER UPDATE ON maildatum FROM mail_datum_body NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW\tEXECUTE PROCEDURE \"RI_FKey_noaction_upd\" ('fk_maildatum_body', 'mail_datum_body', 'maildatum', 'UNSPECIFIED', 'id', 'id')").prepare().execute();
			// This is the child-side check: a mail body row can be inserted or updated only if a
			// maildatum row with the same id exists.
			new SqlQuery("CREATE CONSTRAINT TRIGGER fk_maildatum_body AFTER INSERT OR UPDATE ON mail_datum_body FROM maildatum NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_maildatum_body', 'mail_datum_body', 'maildatum', 'UNSPECIFIED', 'id', 'id')").prepare().execute();
			new SqlQuery("CREATE CONSTRAINT TRIGGER fk_messagedatum_body AFTER DELETE ON messagedatum FROM message_datum_body NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW\tEXECUTE PROCEDURE \"RI_FKey_cascade_del\" ('fk_messagedatum_body', 'message_datum_body', 'messagedatum', 'UNSPECIFIED', 'id', 'id')").prepare().execute();
			new SqlQuery("CREATE CONSTRAINT TRIGGER fk_messagedatum_body AFTER UPDATE ON messagedatum FROM message_datum_body NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW\tEXECUTE PROCEDURE \"RI_FKey_noaction_upd\" ('fk_messagedatum_body', 'message_datum_body', 'messagedatum', 'UNSPECIFIED', 'id', 'id')").prepare().execute();
			new SqlQuery("CREATE CONSTRAINT TRIGGER fk_messagedatum_body AFTER INSERT OR UPDATE ON message_datum_body FROM messagedatum NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_messagedatum_body', 'message_datum_body', 'messagedatum', 'UNSPECIFIED', 'id', 'id')").prepare().execute();

			// For the links to datum, only the two parent-side triggers on datum are created here,
			// so deleting a datum row deletes the maildatum or messagedatum row with the same id.
			new SqlQuery("CREATE CONSTRAINT TRIGGER fk_maildatum_datum AFTER DELETE ON datum FROM maildatum\tNOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW\tEXECUTE PROCEDURE \"RI_FKey_cascade_del\" ('fk_maildatum_datum', 'maildatum', 'datum', 'UNSPECIFIED', 'id', 'id')").prepare().execute();
			new SqlQuery("CREATE CONSTRAINT TRIGGER fk_maildatum_datum AFTER UPDATE ON datum FROM maildatum\tNOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW\tEXECUTE PROCEDURE \"RI_FKey_noaction_upd\" ('fk_maildatum_datum', 'maildatum', 'datum', 'UNSPECIFIED', 'id', 'id')").prepare().execute();
			new SqlQuery("CREATE CONSTRAINT TRIGGER fk_messagedatum_datum AFTER DELETE ON datum FROM messagedatum\tNOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW\tEXECUTE PROCEDURE \"RI_FKey_cascade_del\" ('fk_messagedatum_datum', 'messagedatum', 'datum', 'UNSPECIFIED', 'id', 'id')").prepare().execute();
			new SqlQuery("CREATE CONSTRAINT TRIGGER fk_messagedatum_datum AFTER UPDATE ON datum FROM messagedatum\tNOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW\tEXECUTE PROCEDURE \"RI_FKey_noaction_upd\" ('fk_messagedatum_datum', 'messagedatum', 'datum', 'UNSPECIFIED', 'id', 'id')").prepare().execute();
		}
	}

	public void destroy() throws Exception {
	}
}
