/*
 * Passes a source stream's bytes through until a given byte pattern appears, then reports end of
 * stream without returning the pattern bytes. Bytes that begin a partial match are held in buffer,
 * and shiftBuffer releases them one per read when the match fails. wasPatternFound tells a stop on
 * the pattern apart from the source's own end.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;

public class PatternStopInputStream extends InputStream {
	private InputStream source;
	private int[] pattern;
	private int[] buffer;
	/**
	 * Count of leading buffer slots holding bytes that were read but not yet returned.
	 */
	private int matchedCount = 0;

	private boolean eof = false;
	private boolean patternFound = false;

	public PatternStopInputStream(InputStream source, byte[] pattern) {
		boolean quit = Log.quit;

		this.pattern = new int[pattern.length];
		buffer = new int[pattern.length];
		for (int i = 0; i < pattern.length; ++i) {
			this.pattern[i] = pattern[i];
			buffer[i] = pattern[i];
			if (quit) {
				break;
			}
		}

		this.source = source;
	}

	@Override
	public int read() throws IOException {
		boolean quit = Log.quit;

		if (eof) {
			return -1;
		} else if (matchedCount == 0) {
			int ch = source.read();
			if (ch == -1) {
				eof = true;
				return -1;
			} else if (ch != pattern[0]) {
				return ch;
			}
			buffer[0] = ch;
			++matchedCount;
		}

		if (buffer[0] != pattern[0]) {
			return shiftBuffer();
		}

		// Fills buffer up to the pattern length, checking each slot. For example, pattern "ab" on
		// input "ac": 'a' is buffered, 'c' is read and mismatches, 'a' is returned, and 'c' is
		// returned on the next call.
		for (int i = 0; i < pattern.length; ++i) {
			if (i >= matchedCount) {
				int ch = source.read();
				if (ch == -1) {
					// The source ended mid-match, so the buffered bytes drain one per call; eof
					// stays false until the source is asked again.
					return shiftBuffer();
				}
				buffer[matchedCount] = ch;
				++matchedCount;
			}
			if (buffer[i] != pattern[i]) {
				return shiftBuffer();
			}
			if (quit) {
				break;
			}
		}

		// The whole pattern matched and is consumed, so every later read returns -1.
		eof = true;
		patternFound = true;
		return -1;
	}

	private int shiftBuffer() {
		int chIn = buffer[0];
		if (matchedCount > 1) {
			System.arraycopy(buffer, 1, buffer, 0, matchedCount - 1);
		}
		--matchedCount;
		return chIn;
	}

	public boolean wasPatternFound() {
		return patternFound;
	}

}
