/*
 * ContextPatch whose apply and rollback both do nothing; the public static revision starts at
 * zero.
 */
package com.welrelor.freedom.support;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.patch.ContextPatch;

public class EmptyPatch implements ContextPatch {
	public static int revision = 0; 

	public void apply(ServerContext ctx) throws Exception {
	}

	public void rollback() throws Exception {
	}

}
