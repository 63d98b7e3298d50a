/*
 * Forwards every write to a wrapped stream and keeps a running total of bytes written, read
 * through getCount.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream{

	private long		count = 0;
	private OutputStream	out = null;

	public CountingOutputStream( OutputStream outStream )
	{
		this.out = outStream;
	}

	public void write( byte[] b, int offset, int length )
		throws IOException
	{
		this.out.write( b, offset, length );
		// Added only after the underlying write returns, so a write that throws is not counted.
		count += length;
	}

	public void write( int b )
		throws IOException
	{
		this.out.write( b );
		count++;
	}

	public long getCount()
	{
		return count;
	}

}
