/*
 * Declares the one scripting variable set by NumberListTag, an Integer named "numberlist_number",
 * declared new and NESTED so it exists only inside the tag body.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class NumberListTei
extends TagExtraInfo
	{
	private static final String nameBase = "numberlist_" ;
	
	static final String NUMBER = nameBase + "number" ;
	
	private static VariableInfo vinfo[] =
		{
			    new VariableInfo(NUMBER ,
                         "java.lang.Integer",
                         true,
                         VariableInfo.NESTED) };
	/**
	 * Returns the scripting variables introduced by this tag.
	 */
	public VariableInfo[] getVariableInfo (TagData data)
		{
		return vinfo;
		}

	}
