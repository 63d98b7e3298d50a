package com.welrelor.freedom.xmpphttp;

class TokenHolder
{

	char delimiter;
	String token;

	// one holder per thread, reused by every read on that thread
	static TokenHolder current()
	{
		return (TokenHolder)instances.get();
	}

	private static TokenHolderLocal instances = new TokenHolderLocal(null);

}
