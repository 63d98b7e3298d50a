/*
 * Declares the two String scripting variables set by TimeZoneListTag, "timezonelist_id" for the
 * zone ID and "timezonelist_name" for its display name. Both are declared new and NESTED, so they
 * exist only inside the tag body.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class TimeZoneListTei
extends TagExtraInfo
	{
	private static final String nameBase = "timezonelist_" ;
	
	static final String NAME = nameBase + "name" ;
	static final String ID = nameBase + "id" ;
	
	private static VariableInfo vinfo[] =
		{
			    new VariableInfo(ID ,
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
