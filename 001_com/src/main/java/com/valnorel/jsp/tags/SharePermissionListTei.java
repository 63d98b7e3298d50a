/*
 * Declares the four nested variables, one Integer, two Strings and one Boolean, that
 * SharePermissionListTag sets on each pass.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class SharePermissionListTei extends TagExtraInfo implements TeiClasses {
	/* package */ static final String
	
	//Name of the permission
	VI_NAME,
	
	//Description of the permission
	VI_DESCRIPTION,
	
	//Whether or not permission is selected
	VI_IS_CHECKED,
	
	//Iteration counter
	ATTR_ITERATION_COUNTER;
	
	/**
	 * Sized for exactly the four entries filled below.
	 */
	private static VariableInfo[] vinfo = new VariableInfo[4];

	private static final String nameBase = "sharepermissionlist_";

	static {
		int i=0;
		
		VI_NAME = nameBase.concat("name");
		VI_DESCRIPTION = nameBase.concat("description");
		VI_IS_CHECKED = nameBase.concat("ischecked");
		// All names are assigned before any VariableInfo uses them; moving these lines below would
		// build entries with null names.
		ATTR_ITERATION_COUNTER = nameBase.concat("iterationcounter");

		vinfo[i++] = new VariableInfo(ATTR_ITERATION_COUNTER, "java.lang.Integer", true, VariableInfo.NESTED);
		vinfo[i++] = new VariableInfo(VI_NAME, "java.lang.String", true, VariableInfo.NESTED);
		vinfo[i++] = new VariableInfo(VI_DESCRIPTION, "java.lang.String", true, VariableInfo.NESTED);
		vinfo[i++] = new VariableInfo(VI_IS_CHECKED, "java.lang.Boolean", true, VariableInfo.NESTED);
	}

	public VariableInfo[] getVariableInfo(TagData tagData) {
		return vinfo;
	}
}
