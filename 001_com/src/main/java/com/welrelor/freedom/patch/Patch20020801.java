/*
 * Logs that the patch is being applied and keeps the server context; it issues no database
 * statements.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20020801 implements Patch 
{
	private ServerContext server;

	private class FSData
	{
		String vpath;
		long id;
	};

	public Patch20020801() {
	}

	public void destroy() {
	}

	public void init(ServerContext server) throws Exception
	{
		this.server = server;

		server.getLogger().log(1, "Applying Patch 20020801...");
	}
}
