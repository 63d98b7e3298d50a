/*
 * Wraps an InputStream and XORs every byte read with a one-byte key, which defaults to -23. The
 * inherited array reads go through read(), so they are decoded too.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream for reading bytes that had been encrypted with an XOR operation.
 */

public class XorInputStream extends InputStream {

	private InputStream source;
	private byte key;

	public XorInputStream(InputStream input) {
		this(input, (byte) -23);
	}

	public XorInputStream(InputStream input, byte mask) {
		source = input;
		key = mask;
	}

	@Override
	public int read() throws IOException {
		int inByte = source.read();

		if (inByte == -1) {
			return -1;
		}
		// The & 0xff mask keeps the result in the range 0..255, so a decoded byte is never taken
		// for -1.
		return ((byte) inByte ^ key) & 0xff;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
