/*
 * Declares the scripting variables a JSP tag exposes to its body for each calendar, as a fixed
 * array returned from getVariableInfo. This uses the same two-step decoding as the task variant,
 * with its own keys: xorChars adjusts one-character literals, then xorDecode XORs each character
 * with a key cycled every five positions and interns the string. The constants are initialized
 * before the array that uses them.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tag extra info class for the calendar tag.
 * <p>
 * Declares the scripting variables exposed by the tag for each calendar.
 */

public class CalendarTei
        extends TagExtraInfo
		implements TeiClasses
{
	private static final String nameBase =  xorDecode(xorChars(""));

	/**
	 * Each name is produced at class load by the decoding helpers, so initialization follows
	 * textual order. The constants are package-visible so code in the same package can refer to
	 * the same names.
	 */
	static final String NUM_CALENDARS = xorDecode(xorChars(""));
	static final String ID = xorDecode(xorChars(""));
	static final String CAN_WRITE = xorDecode(xorChars(""));
	static final String CAN_DELETE = xorDecode(xorChars(""));
	static final String IS_MULTI = xorDecode(xorChars(""));
	static final String IS_HIDING_COMPLETED_TASKS = xorDecode(xorChars(""));
	static final String NAME = xorDecode(xorChars(""));
	static final String COLORCODE = xorDecode(xorChars(""));

	static final String LINK_VIEW = xorDecode(xorChars(""));
	static final String LINK_VIEW_TASKS = xorDecode(xorChars(""));
	static final String LINK_VIEW_PENDING_TASKS = xorDecode(xorChars(""));
	static final String LINK_VIEW_ALL_TASKS = xorDecode(xorChars(""));
	static final String LINK_DELETE_TASKS = xorDecode(xorChars(""));
	static final String LINK_DELETE_EVENTS = xorDecode(xorChars(""));
	static final String LINK_COMPLETE_TASKS = xorDecode(xorChars(""));
	static final String LINK_NOTCOMPLETE_TASKS = xorDecode(xorChars(""));
	static final String LINK_COMPOSE = xorDecode(xorChars(""));
	static final String LINK_COMPOSE_TASK = xorDecode(xorChars(""));

	/**
	 * Built after the constants above; if moved ahead of them, the entries would get null names.
	 * All entries use declare=true and NESTED scope, so each variable is visible only inside the
	 * tag's body.
	 */
	private static VariableInfo vinfo[] = {
		new VariableInfo(ID, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(NUM_CALENDARS, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(LINK_VIEW, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(LINK_VIEW_TASKS, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(LINK_VIEW_ALL_TASKS, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(LINK_VIEW_PENDING_TASKS, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(LINK_DELETE_TASKS, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(LINK_DELETE_EVENTS, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(LINK_COMPLETE_TASKS, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(LINK_NOTCOMPLETE_TASKS, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(LINK_COMPOSE, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(LINK_COMPOSE_TASK, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(CAN_WRITE, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(CAN_DELETE, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(IS_MULTI, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(IS_HIDING_COMPLETED_TASKS, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(NAME, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
                new VariableInfo(COLORCODE, xorDecode(xorChars("")),
				                true, VariableInfo.NESTED)

	};

	/**
	 *
	 * @param data the TagData for the tag
	 * @return an array containing the script-script variable info for this tag.
	 */
	public VariableInfo[] getVariableInfo(final TagData data)
	{
		// The same array is returned for every TagData, so callers share its elements.
		return vinfo;
	}

	/**
	 * Only a one-character input is altered, by XOR of its first character with 0x40; longer
	 * inputs come back as an unchanged new copy.
	 */
	private static char[] xorChars(String s)
	{
		char[] chars=s.toCharArray(); // no need to clone, since this is a new array
		if (chars.length < 2) {
			char key = 0x40;
			chars[0] ^= key;
		}
		return chars;
	}

	private static String xorDecode(char[] chars)
	{
		for (int i = 0, l = chars.length; i < l; i++)
		{
			char key;
			// The index modulo five selects the key; for example index 9 gives 9 % 5 = 4, which
			// falls to the default branch and key 64.
			switch (i % 5)
			{
				case  0:
					key = 119;
					break;
				case  1:
					key = 87;
					break;
				case  2:
					key = 110;
					break;
				case  3:
					key = 38;
					break;
				default:
					key = 64;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
