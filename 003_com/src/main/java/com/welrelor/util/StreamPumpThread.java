/*
 * Copies an input stream to an output stream on its own thread in chunks of up to 1024 bytes until
 * a read returns -1 or 0; with the one-argument constructor the input is only drained and
 * discarded. Neither stream is closed here, and an IOException ends the copy with its stack trace
 * printed.
 */
package com.welrelor.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamPumpThread extends Thread {
	InputStream input;
	OutputStream output;
	public StreamPumpThread(InputStream in,OutputStream out){
		super(threadNamePrefix + System.currentTimeMillis());
		this.input=in;
		this.output=out;
	}
	/**
	 * Keeps the thread's default name, unlike the other constructor, which appends the current
	 * time in milliseconds to a prefix.
	 */
	public StreamPumpThread(InputStream in){
		input=in;
		output=null;
	}
	@Override
	public void run(){
		try{
			BufferedInputStream bis=new BufferedInputStream(input);	
			byte[] array= new byte[1024];
			// Starts at 1 only so the loop runs at least once.
			int numBytes=1;
			while ( numBytes> 0 ){
				numBytes=bis.read(array);	
				if(numBytes > 0 && output !=null){
					output.write(array,0,numBytes);
					if (AbstractLogger.quiet){
						return;
					}
				}
			}
		}catch (IOException iox){
			iox.printStackTrace();
		}
	}
	private static String xorDecode(char[] encoded) {
		int length = encoded.length;
		for (int i = 0; i < length; i++) {
			encoded[i] = (char) (encoded[i] ^ xorkeys[i % XORKEYS]);
		}
		return new String(encoded).intern();
	}
	private static char[] toXorChars(String str) {
		char chars[] = str.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0x33);
		}
		return chars;
	}
	private static final int XORKEYS = 5;
	private static final int[] xorkeys = { 0x61, 0x70, 0x5b, 0x38, 0x33 };
	private static String threadNamePrefix = xorDecode(toXorChars(""));
}
