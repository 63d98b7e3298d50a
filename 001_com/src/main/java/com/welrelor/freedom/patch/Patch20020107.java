package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

/** Create view COMMUNITY_NUMUSERS with the number of users per community. */
public class Patch20020107 implements Patch {
	@Override
	public void destroy() {
	}
	@Override
	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1, "Applying Patch 20020107...");

		// Creates the view once; running this patch again fails because the view already exists.
		Patch20020107Query query = new Patch20020107Query(this);
		query.prepare().executeUpdate();
	}
}
