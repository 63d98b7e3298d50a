/*
 * Produces a chain of tokens: the seed first, then each later token is the Base64 of the SHA-1
 * digest of the previous token's bytes. setValue replaces the current value, so the next encode
 * hashes it, or returns it unchanged if encode has not run yet.
 */
package com.welrelor.freedom.xmpphttp;

import com.welrelor.mail.encoding.Base64Codec;

public class SessionTokenEncoder
{

	public static void main(String args[])
	{
		SessionTokenEncoder encoder = new SessionTokenEncoder("foo");
		for(int i = 0; i < 10; i++)
			System.out.println((new StringBuffer("")).append(i).append(": ").append(encoder.encode()));

	}

	public void setValue(String value)
	{
		this.value = value;
	}

	// the first call returns the initial value, each later call the encoded hash of the previous value
	public String encode()
	{
		if(pending)
		{
			pending = false;
			return value;
		} else
		{
			encoder.reset();
			// getBytes uses the platform default charset, so the digest of a non-ASCII value
			// depends on that charset.
			byte array[] = value.getBytes();
			encoder.update(array, 0, array.length);
			encoder.doFinal(buffer, 0);
			value = Base64Codec.encode(buffer);
			return value;
		}
	}

	public SessionTokenEncoder(String value)
	{
		encoder = new org.bouncycastle.crypto.digests.SHA1Digest();
		pending = true;
		this.value = value;
		// Sized from the digest, 20 bytes for SHA-1, so doFinal fills it exactly.
		buffer = new byte[encoder.getDigestSize()];
	}

	private String value;
	private boolean pending;
	private org.bouncycastle.crypto.digests.SHA1Digest encoder;
	private byte buffer[];
}
