/*
 * Declares the four Boolean scripting variables that BrowserTag stores, each named with the
 * browser_ prefix plus a short suffix and visible inside the tag's body. BrowserTag reads the same
 * constants when it sets the page attributes, which keeps the declared names and the stored names
 * identical. The variable list is the same for every use, whatever the tag's attributes.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Exposes variables set by {@link BrowserTag}
 */
public class BrowserTei  
	extends TagExtraInfo
{
	/**
	 * Variable exported from this TagExtraInfo
	 */
	private javax.servlet.jsp.tagext.VariableInfo[] vinfo = 
		{
			new javax.servlet.jsp.tagext.VariableInfo(BrowserTei.IE, "java.lang.Boolean",	
					 						 true, 	VariableInfo.NESTED),
							 						 
			new javax.servlet.jsp.tagext.VariableInfo(BrowserTei.MOZILLA, "java.lang.Boolean",	
					 						 true, 	VariableInfo.NESTED),
			
			new javax.servlet.jsp.tagext.VariableInfo(BrowserTei.SAFARI, "java.lang.Boolean",	
					 						 true, 	VariableInfo.NESTED),
			
			new javax.servlet.jsp.tagext.VariableInfo(BrowserTei.MAC, "java.lang.Boolean",	
					 						 true, 	VariableInfo.NESTED),
		};

	/** Names for accessing the variables set by BrowserTag */
	final static String MAC = BrowserTei.nameBase + "mac";
	/**
	 * These are compile-time constants, so referring to nameBase before its declaration still
	 * yields full names such as browser_msie.
	 */
	final static String SAFARI = BrowserTei.nameBase + "safari";
	final static String MOZILLA = BrowserTei.nameBase + "mozilla";
	final static String IE = BrowserTei.nameBase + "msie";
	
	/** Prefix for attributes exported from this TagExtraInfo */
	private static final String nameBase = "browser_";									 						 

	/**
	 * Returns the one shared array, ignoring the attribute data, so every use of the tag gets the
	 * same declarations.
	 */
	public javax.servlet.jsp.tagext.VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}
		
}
