/*
 * Gives each thread its own TokenHolder, created on that thread's first get.
 */
package com.welrelor.freedom.xmpphttp;

class TokenHolderLocal extends ThreadLocal
{

	public Object initialValue()
	{
		return new TokenHolder();
	}

	TokenHolderLocal(AccessMarker x0)
	{
		this();
	}

	private TokenHolderLocal()
	{
	}
}
