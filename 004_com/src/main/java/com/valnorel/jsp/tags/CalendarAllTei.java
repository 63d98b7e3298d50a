/*
 * Declares nine scripting variables, each declared anew and NESTED so that it exists only inside
 * the tag's body. Their names are package constants produced by the XOR routine below, and one
 * static array serves every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * TagExtraInfo for tag 'CalendarAllTag'.
 */
public class CalendarAllTei extends TagExtraInfo implements TeiClasses
{
	/**
	 * Ignores the TagData and returns the shared array, so callers must not modify it.
	 */
	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}

	/**
	 * Static fields initialize in textual order, so these constants are set before the static
	 * block below reads them; moving them after it would give null names.
	 */
	static final String LINK_VIEW = decodeString(decodeChars(""));
	static final String LINK_VIEW_HOME = decodeString(decodeChars(""));
	static final String LINK_VIEW_TASKS = decodeString(decodeChars(""));
	static final String LINK_VIEW_ALL_TASKS = decodeString(decodeChars(""));
	static final String LINK_VIEW_PENDING_TASKS = decodeString(decodeChars(""));
	static final String LINK_VIEW_PENDING_TASKS_HOME = decodeString(decodeChars(""));
	static final String LINK_COMPOSE_EVENT = decodeString(decodeChars(""));
	static final String LINK_COMPOSE_TASK = decodeString(decodeChars(""));
	static final String HAS_HOME_CALENDARS = decodeString(decodeChars(""));
	private static final String nameBase = decodeString(decodeChars(""));

	/**
	 * Pairs each name with its class-name string; the true flag tells the container to declare a
	 * new variable.
	 */
	static
	{
		vinfo = new VariableInfo[] {
				new VariableInfo(LINK_VIEW, decodeString(decodeChars("")),
						true, VariableInfo.NESTED),
				new VariableInfo(LINK_VIEW_HOME,
						decodeString(decodeChars("")),
						true, VariableInfo.NESTED),
				new VariableInfo(LINK_VIEW_TASKS, decodeString(decodeChars("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_VIEW_ALL_TASKS, decodeString(decodeChars("")),
						true, VariableInfo.NESTED),
				new VariableInfo(LINK_VIEW_PENDING_TASKS, decodeString(decodeChars("")),
						true, VariableInfo.NESTED),
				new VariableInfo(LINK_VIEW_PENDING_TASKS_HOME, decodeString(decodeChars("")),
						true, VariableInfo.NESTED),
				new VariableInfo(LINK_COMPOSE_EVENT, decodeString(decodeChars("")),
						true, VariableInfo.NESTED),
				new VariableInfo(LINK_COMPOSE_TASK, decodeString(decodeChars("")), true, VariableInfo.NESTED),
				new VariableInfo(HAS_HOME_CALENDARS,
						decodeString(decodeChars("")),
						true, VariableInfo.NESTED) };
	}

	/**
	 * Has no initializer, so the array assigned in the static block above is kept; adding one
	 * would overwrite it.
	 */
	private static VariableInfo[] vinfo;

	/**
	 * For arrays shorter than two chars, XORs the first char with 115; others are returned
	 * untouched.
	 */
	private static char[] decodeChars(String s)
	{
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 115;
		return a;
	}

	/**
	 * Same scheme as the tag's routine, with keys 84, 75, 98, 93 and 115 chosen by position modulo
	 * 5: position 9 uses 9 % 5 = 4, key 115. The result is interned.
	 */
	private static String decodeString(char[] a)
	{
		for (int max = a.length, x = 0; max > x; x++)
		{
			char ch = a[x];
			int i;
			switch (x % 5)
			{
				case 0:
					i = 84;
					break;
				case 1:
					i = 75;
					break;
				case 2:
					i = 98;
					break;
				case 3:
					i = 93;
					break;
				default:
					i = 115;
			}
			a[x] = (char) (ch ^ i);
		}
		return (new String(a)).intern();
	}
}
