/*
 * Declares the scripting variables a contact tag exposes to its JSP body. There are thirteen
 * fixed, typed variables plus one String variable for each entry of ContactFields.FIELD_NAMES, and
 * every name is prefixed "contact_". The static initializer builds the array once, at class load.
 * getVariableInfo returns that same array for every tag use, so the tag must set page attributes
 * under exactly these names. All variables are NESTED, so they are visible only inside the tag
 * body.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.ContactFields;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ContactTei extends TagExtraInfo implements TeiClasses{
	/**
	 * Shared by every instance and filled only by the static block below.
	 */
	private static VariableInfo[] vinfo; 
	final static String VI_PRIMARY_PHONE = "contact_primaryphone";		
	final static String LINK_UPDATE = "contact_linkupdate";	
	final static String IS_NEW = "contact_isnew"; 	
	final static String VI_HAS_EMAIL = "contact_hasemail";		
	final static String VI_FULL_EMAIL = "contact_fullemail";	
	final static String VI_FULL_NAME = "contact_fullname";	
	final static String VI_LINK_VIEW = "contact_linkview"; 	
	final static String VI_LINK_EDIT = "contact_linkedit"; 	
	final static String VI_LINK_DELETE = "contact_linkdelete"; 	
	final static String VI_IMAGE_URL = "contact_image"; 	
	final static String VI_IS_VALNOREL_USER = "contact_isuser"; 	
	final static String VI_HAS_IMAGE = "contact_hasimage"; 	
	final static String VI_ID = "contact_id";				
	/**
	 * Prefix for the generated per-field variables: a field name "x" becomes the variable
	 * "contact_x".
	 */
	final static String nameBase="contact_";
	
	static {
		VariableInfo[] base = {	
					new VariableInfo(VI_ID, Long.class.getName() , true, VariableInfo.NESTED),
					new VariableInfo(VI_IMAGE_URL,String.class.getName() , true, VariableInfo.NESTED),
					new VariableInfo(VI_HAS_IMAGE, Boolean.class.getName() , true, VariableInfo.NESTED), 				
					new VariableInfo(VI_LINK_DELETE, String.class.getName() , true, VariableInfo.NESTED), 
					new VariableInfo(VI_LINK_EDIT, String.class.getName() , true, VariableInfo.NESTED), 
					new VariableInfo(VI_LINK_VIEW, String.class.getName() , true, VariableInfo.NESTED), 
					new VariableInfo(VI_FULL_NAME, String.class.getName() , true, VariableInfo.NESTED), 
					new VariableInfo(VI_FULL_EMAIL, String.class.getName() , true, VariableInfo.NESTED), 
					new VariableInfo(VI_HAS_EMAIL, Boolean.class.getName() , true, VariableInfo.NESTED), 
					new VariableInfo(VI_PRIMARY_PHONE, String.class.getName() , true, VariableInfo.NESTED),
					new VariableInfo(VI_IS_VALNOREL_USER, Boolean.class.getName() , true, VariableInfo.NESTED),
					new VariableInfo(LINK_UPDATE, String.class.getName() , true, VariableInfo.NESTED),
					new VariableInfo(IS_NEW, Boolean.class.getName() , true, VariableInfo.NESTED),				
		};
		// The array is sized for the fixed entries plus one per field. For example, 13 fixed
		// entries and 5 field names give 18 slots.
		vinfo = new VariableInfo[base.length+ContactFields.FIELD_NAMES.length];
		System.arraycopy(base, 0, vinfo, 0, base.length);
		for(int i=0;i<ContactFields.FIELD_NAMES.length;i++){
			// Field variables start right after the fixed ones, at index i + base.length, so the
			// first field lands at index 13.
			vinfo[i+base.length]=new VariableInfo(nameBase+ContactFields.FIELD_NAMES[i],String.class.getName() , true, VariableInfo.NESTED);		
		}
	}
	
	public VariableInfo[] getVariableInfo(TagData tagdata) {
		return vinfo;
	}
}
