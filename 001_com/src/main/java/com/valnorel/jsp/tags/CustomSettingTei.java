/*
 * Declares customsetting_value as a NESTED String scripting variable. It matches the page
 * attribute CustomSettingTag sets in doStartTag, so it is usable only inside that tag's body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CustomSettingTei extends TagExtraInfo implements TeiClasses {
	final static String VALUE = "customsetting_value";
	
	private static final String nameBase="customsetting_";
	
	private VariableInfo vinfo[] = {
		new VariableInfo(VALUE, String.class.getName() , true, VariableInfo.NESTED), 
	};
	
	public VariableInfo [] getVariableInfo(TagData tagdata) {
	    return vinfo;
	}
}
