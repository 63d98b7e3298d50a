/*
 * Adapts a Writer to the OutputStream API. Each byte write is decoded into a String with a fixed
 * charset and passed to the writer, which is flushed after every write when autoFlush is set;
 * flush and close go straight to the writer.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Implementa las funciones de un output stream, poniendo los bytes pasados al
 * writer.
 */
public class WriterOutputStream extends OutputStream {
    Writer writer;
    /**
     * The charset name is built at class load by XOR-ing each char with a key chosen by index mod
     * 5. If the name is unknown, every write throws UnsupportedEncodingException.
     */
    private final static String charset = decode(toChars(""));
    private boolean autoFlush;

    public WriterOutputStream(Writer dest, boolean autoFlush) {
        writer = dest;
        this.autoFlush = autoFlush;
    }

    public void close() throws IOException {
        writer.close();
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void write(int b) throws IOException {
        write(new byte []{ (byte) b });
    }

    public void write(byte []buffer) throws IOException {
        write(buffer,0,buffer.length);
    }

    /**
     * The single-byte and whole-array forms both lead to this method, so autoFlush applies to
     * every write path.
     */
    public void write(byte []buffer, int start, int length) throws IOException {
        String s = new String(buffer, start, length, charset);
        writer.write(s);
        if(autoFlush) {
            flush();
        }
    }
	
	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length<2) chars[0] ^= 0x79;
		return chars;
	}
	
	private static String decode(char[] chars) {
		final int len = chars.length;
		for(int i=0; i<len; i++) {
			switch (i%5) {
				case 0: chars[i] ^= 0x03; break;
				case 1: chars[i] ^= 0x09; break;
				case 2: chars[i] ^= 0x4f; break;
				case 3: chars[i] ^= 0x47; break;
				default: chars[i] ^= 0x79; break;
			}
		}
		final String str = new String(chars);
		return str.intern();
	}
}
