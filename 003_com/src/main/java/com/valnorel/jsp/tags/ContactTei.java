/*
 * Declares the scripting variables for a contact tag: fifteen fixed entries plus one entry per
 * name in ContactFields.fieldNames, named nameBase followed by the field name. The static
 * initializer builds the array once when the class loads, and getVariableInfo hands back the same
 * array for every use. Each entry is declared NESTED, so the variable exists only between the
 * tag's start and end. The true flag makes the container declare each variable rather than reuse
 * an existing one.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactFields;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ContactTei extends TagExtraInfo implements TeiClasses
{
	/**
	 * Prefix that the static initializer puts in front of each field name from
	 * ContactFields.fieldNames.
	 */
	static final String nameBase = decode(prepare(""));
	
	static final String VI_ID = decode(prepare(""));
	static final String VI_IMAGE_URL = decode(prepare(""));
	static final String VI_LINK_DELETE = decode(prepare(""));
	static final String VI_LINK_EDIT = decode(prepare(""));
	static final String VI_LINK_VIEW = decode(prepare(""));
	static final String VI_FULL_EMAIL = decode(prepare(""));
	static final String VI_FULL_EMAIL2 = decode(prepare("")); 
	static final String VI_FULL_NAME = decode(prepare(""));
	static final String VI_HAS_IMAGE = decode(prepare(""));	
	static final String IS_NEW = decode(prepare(""));
	static final String VI_IS_VALNOREL_USER = decode(prepare(""));  
	static final String LINK_UPDATE = decode(prepare(""));
	static final String VI_PRIMARY_PHONE = decode(prepare(""));
	static final String VI_HAS_EMAIL = decode(prepare(""));
   static final String VI_HAS_EMAIL2 = decode(prepare(""));
	static final String VI_ANNIVERSARY_DATE = decode(prepare(""));
	static final String VI_BIRTHDAY_DATE = decode(prepare(""));
	
	/**
	 * Shared by every caller of getVariableInfo; changing an element affects all tag uses.
	 */
	private static VariableInfo[] vinfo;
	
	static
	{
		VariableInfo[] arr = 
		{
			new VariableInfo(VI_ID, decode(prepare("")), true, VariableInfo.NESTED),
			new VariableInfo(VI_IMAGE_URL, decode(prepare("")), true, VariableInfo.NESTED),
			new VariableInfo(VI_HAS_IMAGE, decode(prepare("")), true, VariableInfo.NESTED),
			new VariableInfo(VI_LINK_DELETE, decode(prepare("")), true, VariableInfo.NESTED),
			new VariableInfo(VI_LINK_EDIT, decode(prepare("")), true, VariableInfo.NESTED),
			new VariableInfo(VI_LINK_VIEW, decode(prepare("")), true, VariableInfo.NESTED),
			new VariableInfo(VI_FULL_NAME, decode(prepare("")), true, VariableInfo.NESTED),
			new VariableInfo(VI_FULL_EMAIL, decode(prepare("")), true, VariableInfo.NESTED),
			new VariableInfo(VI_FULL_EMAIL2, decode(prepare("")), true, VariableInfo.NESTED),
         new VariableInfo(VI_HAS_EMAIL, decode(prepare("")), true, VariableInfo.NESTED),
         new VariableInfo(VI_HAS_EMAIL2, decode(prepare("")), true, VariableInfo.NESTED),
			new VariableInfo(VI_PRIMARY_PHONE, decode(prepare("")), true, VariableInfo.NESTED),
			new VariableInfo(VI_IS_VALNOREL_USER, decode(prepare("")), true, VariableInfo.NESTED),
         new VariableInfo(LINK_UPDATE, decode(prepare("")), true, VariableInfo.NESTED),
         new VariableInfo(IS_NEW, decode(prepare("")), true, VariableInfo.NESTED),			
		};
		
		// Field entries follow the fixed ones, so with fifteen fixed entries the field at index 3
		// lands at index 18.
		vinfo = new VariableInfo[arr.length + ContactFields.fieldNames.length];
		System.arraycopy(arr, 0, vinfo, 0, arr.length);
		for (int i = 0; i < ContactFields.fieldNames.length; i++)
			vinfo[i + arr.length] = new VariableInfo(nameBase + ContactFields.fieldNames[i], decode(prepare("")), true, VariableInfo.NESTED);
	}

	/**
	 * The TagData is ignored; the variable set does not depend on the tag's attributes.
	 */
	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}
	
	private static char[] prepare(String src)
	{
		char[] arr = src.toCharArray();
		if (arr.length < 2) arr[0] ^= 'N';
		return arr;
	}

	// Reverses the XOR masking of the string literals.
	private static String decode(char[] arr)
	{
		for (int i = 0, max = arr.length; i < max; i++)
		{
			// The key repeats every five characters; index 6 uses the same key as index 1.
			arr[i] ^= (i % 5 == 0) ? 'y' : (i % 5 == 1) ? '%' : (i % 5 == 2) ? '#' : (i % 5 == 3) ? '&' : 'N';
		}		
		return new String(arr).intern();
	}	
}
