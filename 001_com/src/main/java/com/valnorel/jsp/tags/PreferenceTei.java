/*
 * Declares the single nested String variable that PreferenceTag sets with the looked-up value.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class PreferenceTei extends TagExtraInfo implements TeiClasses {
	/**
	 * Instance initializers run after class initialization, so VALUE is already set when this
	 * array is built.
	 */
	private VariableInfo[] vinfo = {
		//value
		new VariableInfo(VALUE, "java.lang.String", true, VariableInfo.NESTED)
	};
	
	static final String VALUE;
	
	private static final String nameBase = "preference_";
	
	static {
		//value
		VALUE = nameBase.concat("value");
	}
	
	public VariableInfo[] getVariableInfo(TagData tagData) {
		return vinfo;
	}
}
