package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A thin wrapper for any input stream that counts the number of bytes read on that stream.
 */
public class CountingInputStream extends InputStream {
	
	private long bytesRead = 0;
	private InputStream source = null;
	
	public CountingInputStream(InputStream source){
		this.source = source;
	}
	
	@Override
	public int read(byte[] b, int offset, int maxLength) throws IOException {
		int actualCount = source.read(b, offset, maxLength);
		if( actualCount > 0 ) bytesRead += actualCount;
		return actualCount;
	}
	
	@Override
	public int read() throws IOException {
		int value = source.read();
		if( value >= 0 ) bytesRead++;
		return value;
	}
	
	public long getBytesRead(){
		return bytesRead;
	}
	
}
