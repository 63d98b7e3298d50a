/*
 * Rebuilds user_preferences when the database type code is 1, and does nothing for any other code.
 * The rows are copied into a new table named temp, and the old table is dropped. It is then
 * recreated with id as primary key and a text pvalue, and three constraint triggers link it to
 * datum. Finally the rows are copied back by position and temp is dropped. If a table named temp
 * already exists, the first statement fails before anything is dropped.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

/** Fix user_preferences table.
	On PostgreSQL the user_preferences table is recreated with
	foreign key triggers to the datum table, keeping its data.
*/
public class Patch20020318 implements Patch {
	public void destroy() {
	}
	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1, "Applying Patch 20020318...");

		// Uses postgresql syntax - CONSTRAINT TRIGGER.
		if (DatabaseType.getDatabaseTypeCode() == 1) {
			// Backup user_preferences table.
			new SqlQuery("create table temp as select * from user_preferences;").createUpdate().executeUpdate();

			// Drop user_preferences table.
			new SqlQuery("drop table user_preferences;").createUpdate().executeUpdate();

			// Recreate user_preferences table.
			new SqlQuery("CREATE TABLE \"user_preferences\" (\"id\" int8 NOT NULL,\"pvalue\" text NOT NULL,"
				+ "CONSTRAINT \"user_preferences_pkey\" PRIMARY KEY (\"id\"));")
				.createUpdate().executeUpdate();
			// The triggers exist before the rows are restored, so the restoring INSERT is checked
			// against datum. If that insert fails, the rows stay in temp because the final DROP is
			// never reached.
			new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_userpref_datum\" AFTER INSERT OR UPDATE ON \"user_preferences\"  FROM \"datum\" "
				+ "NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_userpref_datum', 'user_preferences', 'datum', 'UNSPECIFIED', 'id', 'id');")
				.createUpdate().executeUpdate();
			// Deleting a datum row runs RI_FKey_cascade_del, which removes the user_preferences
			// row with the same id.
			new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_userpref_datum\" AFTER DELETE ON \"datum\" "
				+ " FROM \"user_preferences\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE "
				+ "\"RI_FKey_cascade_del\" ('fk_userpref_datum', 'user_preferences', 'datum', 'UNSPECIFIED', 'id', 'id');")
				.createUpdate().executeUpdate();
			// Updating a datum row runs RI_FKey_noaction_upd against user_preferences.
			new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_userpref_datum\" AFTER UPDATE ON \"datum\"  "
				+ "FROM \"user_preferences\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE "
				+ "PROCEDURE \"RI_FKey_noaction_upd\" ('fk_userpref_datum', 'user_preferences', 'datum', 'UNSPECIFIED', 'id', 'id');")
				.createUpdate().executeUpdate();

			// Restore user_preferences table.
			new SqlQuery("INSERT INTO user_preferences SELECT * FROM temp;").createUpdate().executeUpdate();

			// Drop backup table.
			new SqlQuery("DROP TABLE temp;").createUpdate().executeUpdate();
		}
	}
}
