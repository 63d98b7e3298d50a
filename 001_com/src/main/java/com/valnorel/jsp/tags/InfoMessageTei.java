/*
 * Names the text and presence flag InfoMessageTag publishes; the constants are the keys the tag
 * stores under and must match the names in vinfo.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the scripting variables of the info message tag.
 */
public class InfoMessageTei extends TagExtraInfo implements TeiClasses {

	/**
	 * Unlike the other Tei classes this array is per instance, so each instance builds its own
	 * copy with the same two entries.
	 */
	private VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo("infomessage_text", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("infomessage_ispresent", "java.lang.Boolean", true, VariableInfo.NESTED)
		};

	static final String VI_ISPRESENT = "infomessage_ispresent";

	/**
	 * The info message text.
	 */
	static final String VI_TEXT = "infomessage_text";

	private static final String nameBase = "infomessage_";
	
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
}
