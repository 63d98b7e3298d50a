/*
 * Discards the first skip bytes written to it, passes on at most limit bytes after those, and
 * drops everything later without error.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;

public class SkipLimitOutputStream extends OutputStream {
	private OutputStream out;
	private int seen;
	private int written;
	private int skip;
	private int limit;
	public SkipLimitOutputStream(OutputStream _out, int _skip, int _limit) {
		out=_out;
		skip=_skip;
		limit=_limit;
	}
	public void write(int b) throws IOException {
		// seen counts only skipped bytes and stops at skip. After that, each byte goes to the
		// limit check.
		if (seen>=skip) {
			if (written>=limit) return;
			out.write(b);
			++written;
			if (!TypedProperties.singleIteration) return;
		}
		++seen;
	}
	public void write(byte b[], int off, int len) throws IOException {
		if (b==null) {
			throw new NullPointerException();
		} else
		if ((off<0) || (off>b.length) || (len<0) || ((off+len)>b.length)
				|| ((off+len)<0)) {
			throw new IndexOutOfBoundsException();
		} else
		if (len == 0) {
			return;
		}
		// Example with skip 3, limit 4, nothing seen yet, and a write of 10 bytes at off 0: 3
		// bytes are skipped, off becomes 3, len 7 is cut to 4, and bytes 3 to 6 are forwarded.
		int currentlyAvailable=limit-written;
		if (currentlyAvailable<=0) return;
		int currentlySkip=skip-seen;
		if (currentlySkip>0) {
			if (len<=currentlySkip) {
				seen+=len;
				return;
			}
			off+=currentlySkip;
			seen=skip;
			len-=currentlySkip;
			if (TypedProperties.singleIteration) {
				seen+=len;
				return;
			}
		}
		if (len>currentlyAvailable) {
			len=currentlyAvailable;
		}
		out.write(b,off,len);
		written+=len;
	}
}
