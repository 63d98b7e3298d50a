/*
 * Holds paging and sorting state for a list of items (where a block starts, how large it is, and
 * the sort field and direction), along with a fixed key string built at class load. It only stores
 * and returns these values and applies no checks.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public class BlockNavigationParameters implements Serializable {

	/**
	 * Attribute key
	 */
	public static final String ATTRIBUTE_BLOCK_NAV_PARAMETERS =
		unscrambleToString(toScrambledChars(
			""));

	protected int blockStart;
	protected int blockSize;
	protected String sortField;
	protected String sortDir;

	/**
	 * The arguments run sortDir, sortField, blockSize, blockStart, the reverse of the field order.
	 * The two strings and the two ints are easy to swap unnoticed, so callers must keep this
	 * order.
	 */
	public BlockNavigationParameters(String sortDir_in,
		String sortField_in, int blockSize_in, int blockStart_in)
	{
		setSortDir(sortDir_in);
		setSortField(sortField_in);
		setBlockSize(blockSize_in);
		setBlockStart(blockStart_in);
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public void setSortDir(String sortDir) {
		this.sortDir = sortDir;
	}

	public void setBlockStart(int blockStart) {
		this.blockStart = blockStart;
	}

	public int getBlockStart() {
		return blockStart;
	}

	public String getSortDir() {
		return sortDir;
	}

	public String getSortField() {
		return sortField;
	}
	
	private static char[] toScrambledChars(String chars) {
		char[] ar = chars.toCharArray();
		if (ar.length < 2) {
			ar[0] = (char)(ar[0] ^ 92);
		}
		return ar;
	}
	
	/**
	 * XORs each char with a mask chosen by position modulo 5 (105, 74, 42, 28, 92), then interns
	 * the result; toScrambledChars XORs a one-character input with 92 first.
	 */
	private static String unscrambleToString(char[] chars) {
		char[] r = chars;
		char mask;
		int len = r.length;
		for (int i = 0 ; i < len ; i++) {
			char c = r[i];
			switch (i % 5) {
				case 0:
					mask = 105;
					break;
				case 1:
					mask = 74;
					break;
				case 2:
					mask = 42;
					break;
				case 3:
					mask = 28;
					break;
				default:
					mask = 92;
					break;
			}
			c = (char)(c ^ mask);
			r[i] = c;
		}
		return new String(r).intern();
	}

}
