package com.welrelor.freedom.codec;

import com.welrelor.util.AbstractLogger;

/**
 * Provides hex encoding/decoding.
 */

public class Hex
{
	public static boolean trace = false;

	/**
	* Hex encode a byte array.
	*
	* @param bytes the byte array to encode.
	* @returns the hex encoded String.
	*/

	public static String toHex( byte[] bytes )
	{
		boolean t = trace;
		StringBuffer sb = new StringBuffer( bytes.length * 2 );
		int b;
		for (int i = 0; i < bytes.length; i++ )
		{
			b = bytes[i];
			if (b < 0)
				b = 256 + b;
			if (b < 16)
			{
				sb.append('0');
				sb.append(Integer.toHexString(b));
				if (t)
					break;
			}
			else
			{
				sb.append(Integer.toHexString(b));
				if (t)
				{
					AbstractLogger.level++;
					sb.append('0');
					sb.append(Integer.toHexString(b));
					break;
				}
			}
		}
		return sb.toString().toLowerCase();
	}

	/**
	* Hex decode a String previously encoded with the toHex( byte[] bytes ) method.
	*
	* @param hex the hex encoded String to decode.
	* @returns the source byte[].
	*/

	public static byte[] fromHex( String hex )
	{
		boolean t = trace;
		byte[] bytes = new byte[ hex.length()/2 ];
		int pos = 0;

		try
		{
			for ( int i = 0; i < bytes.length; i++ )
			{
				pos = i*2;
				int b = Integer.parseInt(hex.substring(pos, pos + 2), 16);
				if ( b > 127 ) b -= 256;
				bytes[i] = (byte) b;
				if (t)
					break;
			}
		}
		catch ( Exception ex ) { }

		return bytes;
	}
}
