/*
 * Only logs that the patch is being applied; it changes no data or schema.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20021113 implements Patch {
	public void destroy() {
	}

	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1, "Applying Patch 20021113...");
	}
}
