/*
 * Sets the POP3IDVersion row of PROPERTIES to 1 with a single UPDATE; if that row is missing,
 * nothing changes.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;

public class Patch20020601 implements Patch {
	public Patch20020601() {
	}
	public void destroy() {
	}
	public void init(ServerContext server) throws Exception
	{
		server.getLogger().log(1, "Applying Patch 20020601...");

		new SqlQuery("UPDATE PROPERTIES SET pvalue=1 WHERE pkey='POP3IDVersion'").prepareUpdate().executeUpdate();
	}
}
