/*
 * Adapts a Writer to the OutputStream interface. Each byte chunk is decoded with a fixed charset
 * into a String and written to the writer, with a flush after every write when autoFlush is set.
 * close and flush go straight to the writer.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class WriterOutputStream extends OutputStream {
	Writer writer;
	public WriterOutputStream(Writer out, boolean autoFlush) {
		writer=out;
		this.autoFlush=autoFlush;
	}
	public void close() throws IOException {
		writer.close();
	}
	public void flush() throws IOException {
		writer.flush();
	}
	/**
	 * A single byte is wrapped in a one-element array and takes the same decoding path as a chunk.
	 */
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b } );
	}
	public void write(byte[] b) throws IOException {
		write(b,0,b.length);
	}
	public void write(byte[] b, int off, int len) throws IOException {
		// A charset name the JVM does not support raises UnsupportedEncodingException here, on
		// every write.
		String s=new String(b,off,len,charsetName);
		writer.write(s);
		if (autoFlush) flush();
	}
	/**
	 * Built once when the class loads and shared by every instance.
	 */
	private static final String charsetName
			=xorDecode(toXorChars(""));
	private boolean autoFlush;
private static char[] toXorChars(String parm1) {
char[] chars = parm1.toCharArray();
if (chars.length < 2) {
chars[0] = (char) (chars[0] ^ 124);
}
return chars;
}

private static String xorDecode(char[] chars) {
int charCount = chars.length;
char[] myChars = chars;
for (int i = 0; i < charCount; ++i) {
int key;
switch (i % 5) {
default: {
key = 124;
break;
}
case 0: {
key = 100;
break;
}
case 1: {
key = 50;
break;
}
case 2: {
key = 92;
break;
}
case 3: {
key = 89;
}
}
myChars[i] = (char) (myChars[i] ^ key);
}
return new String(myChars).intern();
}
}
