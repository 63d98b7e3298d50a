/*
 * Wraps another input stream and keeps a running total of the bytes that the single-byte and bulk
 * reads actually deliver, reported by getCount.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {
	private long count;
	private InputStream source;

	public CountingInputStream(InputStream source) {
		super();
		this.count = 0;
		this.source = null;
		this.source = source;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int amount = source.read(buffer, offset, length);
		// End of stream (-1) and zero-byte reads leave the total unchanged.
		if (amount > 0)
			count += amount;
		return amount;
	}

	public int read() throws IOException {
    int value = source.read();
    if (value != -1)
      ++count;
    return value;
  }
	public long getCount() {
		return (count);
	}
}
