/*
 * Wraps an input stream and XORs every byte read through read() with a one-byte key. Closing it
 * closes the source.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;

public class XorInputStream extends InputStream
{
	private InputStream source;
	private byte key;

	public XorInputStream( InputStream source )
	{
		// The default key is 0xE9.
		this( source, (byte)0xE9 );
	}

	public XorInputStream( InputStream source, byte key )
	{
		this.source = source;
		this.key = key;
	}

	public int read() throws IOException 
	{	
		int c = source.read();
		
		// End of stream (-1) passes through unchanged. Otherwise the result is masked to 0 to 255,
		// so a decoded byte can never be mistaken for -1. Example: byte 0x00 with key 0xE9 gives
		// 0xE9, which is 233.
		return ( c == -1 ? c : ( (byte)(( (byte) c ) ^ key) & 0xff ) );
	}

	public void close()
		throws IOException
	{
		source.close();
	}
	
}
