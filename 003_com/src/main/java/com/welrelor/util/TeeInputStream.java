/*
 * Passes reads through while writing each byte read to the sink as long as copying is enabled;
 * setCopyEnabled can switch copying on or off between reads.
 */
package com.welrelor.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends FilterInputStream{
	private boolean copyEnabled=true;
	private OutputStream sink;
	public TeeInputStream(InputStream in, OutputStream out){
		super(in);
		this.sink=out;
	}
	public void setCopyEnabled(boolean b){
		copyEnabled=b;
	}
	@Override
	public int read() throws IOException{
		int i = in.read();
		if(copyEnabled && i!=-1 ){
			sink.write(i);
		}
		return i;
	}
	@Override
	public int read(byte[] b, int off, int len) throws IOException{
		int i=in.read(b,off,len);
		// Only the i bytes actually read are copied, not the full len.
		if (copyEnabled && i != -1){
			sink.write(b,off,i);
		}
		return i;
        }
}
