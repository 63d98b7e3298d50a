/*
 * Declares the two nested scripting variables ErrorMessageTag fills: errormessage_text as a String
 * and errormessage_ispresent as a Boolean.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ErrorMessageTei extends TagExtraInfo implements TeiClasses
{
	/**
	 * Unlike the other Tei classes this array is per instance, and it reads constants declared
	 * below; that works because they are compile-time constant strings.
	 */
	private VariableInfo[] vinfo = {
			new VariableInfo(VI_TEXT, "java.lang.String", true, VariableInfo.NESTED),
			new VariableInfo(VI_ISPRESENT, "java.lang.Boolean", true, VariableInfo.NESTED)
	};												   

	private static final String nameBase = "errormessage_";
	final static String VI_ISPRESENT = nameBase + "ispresent";
	final static String VI_TEXT = nameBase + "text";

	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}

}
