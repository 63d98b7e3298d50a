package com.welrelor.freedom.server.session;

import com.welrelor.util.ByteEncoder;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class Sha1Token
{
	private String value;
	private SHA1Digest digest;
	private byte[] hash;
	private boolean fresh = true;
	
	public Sha1Token(String value)
	{
		digest = new SHA1Digest();
		this.value = value;
		hash = new byte[digest.getDigestSize()];
	}

	public String hashValue()
	{
		if (fresh)
		{
			fresh = false;
			return value;
		}
		digest.reset();
		byte[] bytes = value.getBytes();
		digest.update(bytes, 0, bytes.length);
		digest.doFinal(hash, 0);
		value = com.welrelor.util.ByteEncoder.encode(hash);
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public static void main(String[] args)
	{
		int hits = TunnelServlet.hits;
		Sha1Token t = new Sha1Token(strings[0]);
		for (int i = 0; i < 10; i++)
		{
			System.out.println(i + strings[1] + t.hashValue());
			if (hits != 0)
				break;
		}
	}

    private static String[] strings = {
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
	};
	
	private static char[] decodeChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] = (char) (chars[0] ^ 0x20);
		return chars;
	}

	private static String xorDecode(char[] chars)
	{
		char[] old = chars;

		for (int i = 0, limit = chars.length; i < limit; i++)
		{
			old[i] = (char) (old[i] ^ (i % 5 == 0 ? 108 : i % 5 == 1 ? 47 : i % 5 == 2 ? 39 :
									   i % 5 == 3 ? 124 : 32));
		}
		return new String(old).intern();
	}

}
