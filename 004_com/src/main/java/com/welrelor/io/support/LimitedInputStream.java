/*
 * Wraps an InputStream and counts the bytes read through it, throwing LimitExceededException once
 * the count passes the limit.
 */
package com.welrelor.io.support;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

	private long limit = 0;
	private long count = 0;
	private InputStream source = null;

	public LimitedInputStream(InputStream is, long lim) {

		source = is;
		limit = lim;

	}

	public int read(byte [] b, int off, int len) throws IOException {
		int rc = source.read(b, off, len);
		count += rc;
		// A limit of zero or less disables the check here. The bytes are already in b when this
		// throws, e.g. limit 10, count 8, rc 4 gives 12.
		if (limit > 0 && count > limit) {
			throw new LimitExceededException();
		}

		return rc;

	}

	public int read() throws IOException {
		// Unlike the array read, this one also throws when the limit is not positive. It counts
		// the byte before reading it.
		if (limit > 0 && count <= limit) {
			count++;
			return source.read();
		} else {
			throw new LimitExceededException();
		}
	}
}
