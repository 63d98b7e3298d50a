/*
 * Declares the scripting variables a JSP tag exposes to its body for each task, as a fixed array
 * of VariableInfo entries that getVariableInfo hands to the container. Every variable name and
 * class name is built at class load by passing a string literal through xorChars and then
 * xorDecode. xorDecode XORs each character with one of five keys chosen by position and interns
 * the result. Static fields are set up in textual order, so the name constants must exist before
 * the vinfo array that refers to them is built.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tag extra info class for the calendar task tag.
 * <p>
 * Declares the scripting variables exposed by the tag for each task.
 */

public class CalendarTaskTei
        extends TagExtraInfo
		implements TeiClasses
{
	static final String nameBase =  xorDecode(xorChars(""));

	/**
	 * Each name is computed at class load rather than written as a literal, so these fields are
	 * not compile-time constants. They are assigned top to bottom, and they are package-visible so
	 * code in the same package can use identical names.
	 */
	static final String VI_ID 			= xorDecode(xorChars(""));
	static final String VI_IDCALENDAR 	= xorDecode(xorChars(""));
	static final String VI_NAMECALENDAR = xorDecode(xorChars(""));
	static final String VI_TITLE 		= xorDecode(xorChars(""));
	static final String VI_LOCATION 	= xorDecode(xorChars(""));
	static final String VI_DESCRIPTION 	= xorDecode(xorChars(""));
	static final String VI_HASDUEDATE 	= xorDecode(xorChars(""));
	static final String VI_ISDONE 		= xorDecode(xorChars(""));
	static final String VI_ISOVERDUE 	= xorDecode(xorChars(""));
	static final String VI_END          = xorDecode(xorChars(""));
	static final String VI_ENDDAY 		= xorDecode(xorChars(""));
	static final String VI_ENDMONTH 	= xorDecode(xorChars(""));
	static final String VI_ENDYEAR 		= xorDecode(xorChars(""));
	static final String VI_ENDHOUR 		= xorDecode(xorChars(""));
	static final String VI_ENDMINUTE	= xorDecode(xorChars(""));

	static final String VI_ENDDATE	    = xorDecode(xorChars(""));
	static final String VI_ENDTIME 		= xorDecode(xorChars(""));


	static final String VI_LINK_EDIT 	= xorDecode(xorChars(""));
	static final String VI_LINK_VIEW 	= xorDecode(xorChars(""));
	static final String VI_LINK_DELETE 	= xorDecode(xorChars(""));
	static final String VI_LINK_UPDATE 	= xorDecode(xorChars(""));

	static final String VI_LINK_MARKCOMPLETED = xorDecode(xorChars(""));
	static final String VI_LINK_MARKNOTCOMPLETED = xorDecode(xorChars(""));


	static final String CAN_WRITE =  xorDecode(xorChars(""));
	static final String CAN_DELETE =  xorDecode(xorChars(""));


	static final String INDEX =  xorDecode(xorChars(""));

	static final String VI_ISNEW = xorDecode(xorChars(""));

	/**
	 * Must stay below the name constants, because static initializers run in textual order; placed
	 * above them, each VariableInfo would receive a null name. Every entry uses declare=true and
	 * NESTED scope, so the container declares the variable and makes it visible only between the
	 * tag's start and end.
	 */
	private static final VariableInfo [] vinfo = {
		new VariableInfo(VI_ID, xorDecode(xorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_IDCALENDAR, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(VI_NAMECALENDAR, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
		new VariableInfo(VI_TITLE, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
		new VariableInfo(VI_LOCATION, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
		new VariableInfo(VI_DESCRIPTION, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
		new VariableInfo(VI_HASDUEDATE, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
		new VariableInfo(VI_ISDONE, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
		new VariableInfo(VI_ISOVERDUE, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDDAY, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDMONTH, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDYEAR, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDHOUR, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDMINUTE, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDDATE, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDTIME, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
        new VariableInfo(VI_END, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),

        new VariableInfo(VI_LINK_EDIT, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(VI_LINK_VIEW, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(VI_LINK_DELETE, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(VI_LINK_UPDATE, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),

		new VariableInfo(VI_LINK_MARKCOMPLETED, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),
		new VariableInfo(VI_LINK_MARKNOTCOMPLETED, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),

		new VariableInfo(CAN_WRITE, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),

		new VariableInfo(CAN_DELETE, xorDecode(xorChars("")),
				true, VariableInfo.NESTED),


		new VariableInfo(INDEX, xorDecode(xorChars("")),
                true, VariableInfo.NESTED),
		new VariableInfo(VI_ISNEW, xorDecode(xorChars("")),
			true, VariableInfo.NESTED)
		};

	/**
	 *
	 * @param data the TagData for the tag
	 * @return an array containing the script-script variable info for this tag.
	 */
	public VariableInfo[] getVariableInfo(final TagData data)
	{
		// The data argument is ignored and the same shared array is returned on every call, so a
		// change a caller makes to its elements would be seen by all later calls.
		return vinfo;
	}

	/**
	 * Returns a new array copied from the literal. Only a one-character input is changed here, by
	 * XOR of its first character with 0x4c, before xorDecode applies its positional key on top.
	 */
	private static char[] xorChars(String s)
	{
		char[] chars=s.toCharArray(); // no need to clone, since this is a new array
		if (chars.length < 2)
		{
			char key = 0x4c;
			chars[0] ^= key;
		}
		return chars;
	}

	private static String xorDecode(char[] chars)
	{
		for (int i = 0, l = chars.length; i < l; i++)
		{
			char key;
			// The key depends on the index modulo five, so the keys repeat every five characters;
			// for example index 7 gives 7 % 5 = 2 and key 14. The XOR changes the array from
			// xorChars in place.
			switch (i % 5)
			{
				case  0:
					key = 126;
					break;
				case  1:
					key = 15;
					break;
				case  2:
					key = 14;
					break;
				case  3:
					key = 101;
					break;
				default:
					key = 76;
					break;
			}
			chars[i] ^= key;
		}
		// intern returns the JVM's canonical String for this value, so equal decoded results share
		// one instance.
		return new String(chars).intern();
	}
}
