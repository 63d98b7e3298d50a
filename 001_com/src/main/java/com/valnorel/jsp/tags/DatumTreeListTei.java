/*
 * Declares the NESTED scripting variables of the tree list: datumtreelist_level and
 * datumtreelist_iterationcounter as Integer, and datumtreelist_haschildren as Boolean. They match
 * the attributes DatumTreeListTag sets for each item. The node itself is exposed only as the
 * "Base_Folder" page attribute and is not declared here.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DatumTreeListTei extends TagExtraInfo implements TeiClasses {
	final static String ATTR_ITERATION_COUNTER = "datumtreelist_iterationcounter";			
	final static String LEVEL = "datumtreelist_level";
	final static String HAS_CHILDREN = "datumtreelist_haschildren";	
	
	private static final String nameBase="datumtreelist_";

	private static VariableInfo [] vinfo={
		new VariableInfo(LEVEL,Integer.class.getName(),true, VariableInfo.NESTED),
		new VariableInfo(ATTR_ITERATION_COUNTER,Integer.class.getName(),true, VariableInfo.NESTED),
		new VariableInfo(HAS_CHILDREN,Boolean.class.getName(),true, VariableInfo.NESTED),
	};
	
	public VariableInfo [] getVariableInfo(TagData tagdata) {
		return vinfo;
	}
}
