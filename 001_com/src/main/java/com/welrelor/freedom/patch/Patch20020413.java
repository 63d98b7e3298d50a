/*
 * Adds a POP3IDVersion row with value 0 to PROPERTIES.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;

/** Setup the POP3 ID version property. */
public class Patch20020413 implements Patch {
	public void destroy() {
	}
	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1, "Applying Patch 20020413...");
		// VALUES is positional, so the name goes into the first column and 0 into the second.
		new SqlQuery("INSERT INTO PROPERTIES VALUES ('POP3IDVersion',0)").createUpdate().executeUpdate();
	}
}
