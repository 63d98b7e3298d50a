/*
 * Copies six address columns of every CONTACTDATUM row into their w-prefixed counterparts,
 * overwriting whatever those held. oldnames and newnames are paired by index, so both arrays must
 * keep the same length and order; for example, i = 2 builds UPDATE CONTACTDATUM SET wcity=city.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.model.ContactFields;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;

public class Patch20040113a implements ContactFields,Patch {
	public void destroy() throws Exception {
	}

	public void init(ServerContext server) throws Exception {
        server.getLogger().log(1,"Applying Patch 20040113a...");
        String[] oldnames = {"address1","address2","city","postcode","state","country"};
        String[] newnames = {"waddress1","waddress2","wcity","wpostcode","wstate","wcountry"};

        for (int i = 0; i < oldnames.length; i++) {
            SqlQuery q = new SqlQuery("UPDATE CONTACTDATUM SET " + newnames[i] + "=" + oldnames[i]);
            q.createUpdate().executeUpdate();
        }
   }
}
