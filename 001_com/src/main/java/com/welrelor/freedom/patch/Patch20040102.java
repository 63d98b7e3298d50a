/*
 * Adds five varchar(255) columns, department and custom1 to custom4, to CONTACTDATUM. The two
 * branches differ only in that SQL Server (code 0) omits the COLUMN keyword.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.model.ContactFields;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.store.SqlQuery;

public class Patch20040102 implements ContactFields,Patch {
	public void destroy() throws Exception {
	}

	public void init(ServerContext server) throws Exception {
        server.getLogger().log(1,"Applying Patch 20040102...");
        String[] newfields = {"department","custom1","custom2","custom3","custom4"};
        // Columns are added in array order; an exception ends the loop with the remaining names
        // unadded.
        for (int i = 0; i < newfields.length; i++) {
            // type code 0 is SQL Server
            if (DatabaseType.getDatabaseTypeCode() == 0) {
                new SqlQuery("ALTER TABLE CONTACTDATUM ADD " + newfields[i] + " varchar(255)").createUpdate().executeUpdate();
            } else {
                new SqlQuery("ALTER TABLE CONTACTDATUM ADD COLUMN " + newfields[i] + " varchar(255)").createUpdate().executeUpdate();
            }
        }
    }
}
