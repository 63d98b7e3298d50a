/*
 * Immutable, serializable pair of a level and a text; the LEVEL constants run from 0 for none to 4
 * for critical.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

import com.welrelor.util.TextUtil;

/**
 * A status code with a level and a text.
 */

public class StatusCode implements Serializable
{
	// -- -- LEVEL_* ------------------------------------------------

	public static final int LEVEL_CRITICAL
	 = 4;
	public static final int LEVEL_HIGH
	 = 3;
	public static final int LEVEL_MEDIUM
	 = 2;
	public static final int LEVEL_LOW
	 = 1;
	public static final int LEVEL_NONE
	 = 0;

	// -- -- Members -------------------------------
	private int level;
	private String text;

	// -- -- Interface -----------------------------

	public int getLevel()
	{
		return level;
	}

	public String getText()
	{
		return text;
	}

	// -- -- Interface -----------------------------

	/**
	 * Creates the StatusCode.
	 */
	public StatusCode(String s, int level)
	{
		// Stores the result of TextUtil.normalize, not s itself; the level is kept as given, with
		// no range check.
		text = TextUtil.normalize(s);
		this.level = level;
	}

}
