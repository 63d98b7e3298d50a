package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class I18NDefaultCodeTei 
	extends TagExtraInfo
{

	/**
	 * Constructor for I18NDefaultCodeTei.
	 */
	public I18NDefaultCodeTei()
	{
		super();
	}
	
	/**
	 * Variables exported from this TagExtraInfo
	 */
	private static final javax.servlet.jsp.tagext.VariableInfo[] vinfo = 
		{
			new javax.servlet.jsp.tagext.VariableInfo(I18NDefaultCodeTei.VI_CODE, "java.lang.String",	
					 						 true, 	VariableInfo.NESTED)
		};

	/** Name for accessing the variable set by I18NDefaultCodeTag */
	final static String VI_CODE = I18NDefaultCodeTei.nameBase + "code";
	
	/** Prefix for attributes exported from this TagExtraInfo */
	static final String nameBase = "i18ndefaultcode_";									 						 

	/**
	 * vinfo is declared before VI_CODE but still gets the right name. This works only because
	 * VI_CODE and nameBase are compile-time constants.
	 */
	public javax.servlet.jsp.tagext.VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}


}
