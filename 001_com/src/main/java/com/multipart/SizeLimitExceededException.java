package com.multipart;

import java.io.IOException;

/**
 * A multipart request larger than the parser's limit.
 */
public class SizeLimitExceededException extends IOException {
	private int actualSize;
	private int maxSize;

	public int getActualSize() {
		return actualSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public SizeLimitExceededException(int actualSize, int maxSize) {
		super("Posted content length of " + actualSize + " exceeds limit of " + maxSize);
		this.actualSize = actualSize;
		this.maxSize = maxSize;
	}
}
