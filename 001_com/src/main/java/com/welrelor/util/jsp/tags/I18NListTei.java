package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class I18NListTei 
	extends TagExtraInfo
{

	/**
	 * Constructor for I18NListTei
	 */
	public I18NListTei()
	{
		super();
	}

	/**
	 * Variables exported from this TagExtraInfo
	 */
	private static VariableInfo[] vinfo = 
		{
			new VariableInfo(I18NListTei.CODE, "java.lang.String",	
					 						 true, 	VariableInfo.NESTED),
			new VariableInfo(I18NListTei.NAME, "java.lang.String",	
					 						 true, 	VariableInfo.NESTED)
		};

	/** Names for accessing the variables set by I18NListTag */
	final static String NAME = I18NListTei.nameBase + "name";
	/**
	 * The names are "i18nlist_name" and "i18nlist_code". The static vinfo above resolves them only
	 * because these fields are compile-time constants.
	 */
	final static String CODE = I18NListTei.nameBase + "code";

	/** Prefix for attributes exported from this TagExtraInfo */
	private static final String nameBase = "i18nlist_";									 						 

	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}
		
}
