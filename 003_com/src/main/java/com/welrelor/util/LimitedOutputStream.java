/*
 * OutputStream filter that drops the first skipBytes bytes, passes at most maxBytes of the
 * following bytes to the wrapped stream, and silently discards the rest.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;

public class LimitedOutputStream extends OutputStream {
    private OutputStream out;
    private int skipped, written;
	private int skipBytes, maxBytes;

    public LimitedOutputStream(OutputStream out, int skipBytes, int maxBytes) {
        this.out = out;
		this.skipBytes = skipBytes;
		this.maxBytes = maxBytes;
	}

	public void write(int b) throws IOException {
		if (skipped < skipBytes) {
			skipped++;
			return;
		}
		if (written >= maxBytes) {
			return;
		}
		out.write(b);
		written++;
		if (AbstractLogger.quiet) {
			skipped++;
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0) ||
				   ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
	    }
		// Once the cap is reached, every later write returns at once without touching the wrapped
		// stream.
		int notWrittenYet = maxBytes - written;
		if (notWrittenYet <= 0) {
			return;
		}
		// A buffer that straddles the skip boundary is split: with skipBytes 10, skipped 4 and len
		// 20, six bytes are dropped and the write continues from off+6 with len 14.
		int mustSkipFirst = skipBytes - skipped;
		if (mustSkipFirst > 0) {
			if (len <= mustSkipFirst) {
				skipped += len;
				return;
			} else {
				off += mustSkipFirst;
				skipped = skipBytes;
				len -= mustSkipFirst;
				if (AbstractLogger.quiet) {
					skipped += len;
					return;
				}
			}
		}
		if (len > notWrittenYet) {
			len = notWrittenYet;
		}
		out.write(b, off, len);
		written += len;
	}
}
