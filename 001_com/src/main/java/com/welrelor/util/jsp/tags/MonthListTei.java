/*
 * Declares the two String scripting variables set by MonthListTag, "monthlist_value" for the month
 * number and "monthlist_name" for its formatted name. Both are declared new and NESTED, so they
 * exist only inside the tag body.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MonthListTei
extends TagExtraInfo
	{
	private static final String nameBase = "monthlist_" ;
	
	static final String VALUE = nameBase + "value" ;
	static final String NAME = nameBase + "name" ;
	
	private static VariableInfo vinfo[] =
		{
			    new VariableInfo(VALUE ,
                         "java.lang.String",
                         true,
                         VariableInfo.NESTED) ,
				    new VariableInfo(NAME ,
                         "java.lang.String",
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
