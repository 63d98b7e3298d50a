/*
 * Logs the patch at level 1, then prepares and runs the database-specific ALTER from
 * Patch20020204Query, which adds a size column to ATTACHMENT. destroy does nothing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.api.ServerContext;

/** Add column size to ATTACHMENT table. */
public class Patch20020204 implements Patch {
	public void destroy() {
	}
	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1, "Applying Patch 20020204...");

		DomainDao domain = server.getSecurityManager();
		ResourceStore resourceStore = server.getResourceStore();

		Patch20020204Query query = new Patch20020204Query(this);
		query.prepare().executeUpdate();
	}
}
