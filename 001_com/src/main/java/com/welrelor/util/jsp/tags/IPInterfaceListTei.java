/*
 * Declares to the JSP container the one scripting variable set by IPInterfaceListTag, a String
 * named "ipinterfacelist_address", declared new and NESTED so it exists only inside the tag body.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class IPInterfaceListTei
extends TagExtraInfo
	{
	private static final String nameBase = "ipinterfacelist_" ;
	
	static final String ADDRESS = nameBase + "address" ;
	
	private static VariableInfo vinfo[] =
		{
			    new VariableInfo(ADDRESS ,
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
