/*
 * apply only calls getRegistry on the context and discards the result, so this patch writes
 * nothing itself.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20051129a implements ContextPatch
{

	public void apply(ServerContext context)
		throws Exception
	{
		context.getRegistry();
	}
}
