/*
 * Adds eleven columns, each 255 characters long, to CONTACTDATUM, with one ALTER TABLE per name in
 * newfields. SQL Server (code 0) gets ADD with nvarchar; every other code gets ADD COLUMN with
 * varchar.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.model.ContactFields;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.store.SqlQuery;

public class Patch20031231 implements ContactFields,Patch {
	public void destroy() throws Exception {
	}

	public void init(ServerContext server) throws Exception {
        server.getLogger().log(1,"Applying Patch 20031231...");
        String[] newfields = {"email2","web","hfax","pager","waddress1","waddress2","wcity","wstate","wpostcode","wcountry","jobtitle"};
        // Columns are added in array order, and the type code is read again on each pass. An
        // exception stops the loop, so later names are left unadded.
        for (int i = 0; i < newfields.length; i++) {
            // type code 0 is SQL Server
            if (DatabaseType.getDatabaseTypeCode() == 0) {
                new SqlQuery("ALTER TABLE CONTACTDATUM ADD " + newfields[i] + " nvarchar(255)").createUpdate().executeUpdate();
            } else {
                new SqlQuery("ALTER TABLE CONTACTDATUM ADD COLUMN " + newfields[i] + " varchar(255)").createUpdate().executeUpdate();
            }

        }
    }
}
