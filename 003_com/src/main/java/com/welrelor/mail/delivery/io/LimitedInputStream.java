/*
 * Wraps a stream and counts the bytes read through it, throwing LimitExceededException once the
 * count passes a positive limit.
 */
package com.welrelor.mail.delivery.io;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

	private long limit;
	private long count;
	private InputStream in;

	public LimitedInputStream(InputStream in, long limit) {
		this.count = (this.limit = 0);
		this.in = null;
		this.in = in;
		this.limit = limit;
	}

	@Override
	public int read(byte[] buf, int offset, int len) throws IOException {

		int tot = in.read(buf, offset, len);

		count += tot;

		// With a limit of 100, a read that takes the count from 95 to 101 throws, while reaching
		// exactly 100 is allowed.
		if ((limit > 0) && (count > limit))
			throw new LimitExceededException();

		return tot;
	}

	@Override
	public int read() throws IOException {

		int b = in.read();
		if (b >= 0)
			++count;

		// a limit of zero or less means no limit, as in the bulk read
		if ((limit > 0) && (count > limit))
			throw new LimitExceededException();

		return b;
	}

}
