package com.welrelor.freedom.model;

/**
 * Maps a string to another string.
 */
public interface StringMapper
{
	/**
	 * Single-method interface.
	 */
	public String map(String value);
}
