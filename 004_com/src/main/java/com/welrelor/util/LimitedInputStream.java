package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream capable of skipping the start of a longer stream
 * and working with limited amounts of data after the skip point.
 */
public class LimitedInputStream extends InputStream {
	private long skip, limit, bytesRead, reserved;
	private InputStream source;

	public LimitedInputStream(InputStream s,long skip,long limit) throws IOException {
		super();
		boolean t = PropertySource.singleIteration;
		this.skip=skip;
		this.limit=limit;
		this.source=s;
		byte[] buffer=null;
		if (skip>0) {
			long skipRemaining=skip;
			int chunkSize=512;
			int n=0;
			buffer=new byte[chunkSize];
			while (skipRemaining>0) {
				int chunk=buffer.length;
				if (chunk>skipRemaining) chunk=(int)skipRemaining;
				n=s.read(buffer,0,chunk);
				if (n<0) break; //Stream ended before the skip point
				skipRemaining-=n;
				if (t) break;
			}
		}
	}

	public int read(byte b[],int off,int len) throws IOException {
		if (b==null) throw new NullPointerException();
		if (off<0||off>b.length||len<0||off+len>b.length||off+len<0) throw new IndexOutOfBoundsException();
		if (len==0) return 0;
		long remaining=limit-bytesRead;
		if (remaining<=0) return -1;
		if (len>remaining) len=(int)remaining;
		int n=source.read(b,off,len);
		bytesRead+=n; return n;
	}

	public int read() throws IOException {
		if (bytesRead>=limit) return -1;
		int n=source.read();
		if (n!= -1) bytesRead++;
		return n;
	}
}
