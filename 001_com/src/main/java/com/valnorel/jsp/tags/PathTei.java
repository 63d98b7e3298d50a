/*
 * Declares the five nested string and boolean variables that PathTag sets for each breadcrumb
 * element, and the names it uses to set them.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class PathTei extends TagExtraInfo implements TeiClasses {
	
	/**
	 * These literals must equal the names built from nameBase below; for example, "path_" plus
	 * "isfirst" gives "path_isfirst". Changing only one side makes the page variable and the
	 * attribute PathTag sets drift apart.
	 */
	private static VariableInfo[] vinfo = {
		//link view
		new VariableInfo("path_linkview", "java.lang.String", true, VariableInfo.NESTED),
		//name
		new VariableInfo("path_name", "java.lang.String", true, VariableInfo.NESTED),
		//haslink
		new VariableInfo("path_haslink", "java.lang.Boolean", true, VariableInfo.NESTED),
		//is last
		new VariableInfo("path_islast", "java.lang.Boolean", true, VariableInfo.NESTED),
		//is first
		new VariableInfo("path_isfirst", "java.lang.Boolean", true, VariableInfo.NESTED)
	};
	
	/**
	 * Package-private, so that PathTag in the same package can set attributes under exactly these
	 * names.
	 */
	static final String ISFIRST,ISLAST,HASLINK,NAME, LINK_VIEW;
	
	private static final String nameBase = "path_";
	
	static {
		//is first
		ISFIRST = nameBase.concat("isfirst");
		
		//is last
		ISLAST = nameBase.concat("islast");
		
		//has link
		HASLINK = nameBase.concat("haslink");
		
		//name
		NAME = nameBase.concat("name");
		
		//link view
		LINK_VIEW = nameBase.concat("linkview");
	}
	
	public VariableInfo[] getVariableInfo(TagData tagData) {
		return vinfo;
	}
}
