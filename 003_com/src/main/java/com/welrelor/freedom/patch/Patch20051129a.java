package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20051129a implements Patch {

	public void apply(ServerContext ctx) throws Exception {
		// This patch makes no changes
		ctx.getErrorLogger();
	}

}
