package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares four NESTED variables named "outattachment_" plus a suffix, e.g. "outattachment_size".
 */
public class OutAttachmentTei extends TagExtraInfo implements TeiClasses {

	//globally available values of the TYPE variable
	public static final String 
		TYPE_LOCAL_FILE = "localfile",
		TYPE_VALNOREL_FILE = "remotefile",
		TYPE_CONTACT = "contact";
	
	/*package*/ static final String
	
	//link to delete an attachment
	LINK_DELETE,

	//the size of the item if localfile or remotefile
	SIZE,
	
	//the type of the attachment
	TYPE,

	//the attachment name
	NAME;

	/**
	 * Length must equal the four assignments below.
	 */
	private static VariableInfo[] vinfo = new VariableInfo[4];

	private static final String nameBase = "outattachment_";

	static {
		int i=0;		

		//name
		NAME = nameBase.concat("name");
		vinfo[i++] = new VariableInfo(NAME, "java.lang.String", true, VariableInfo.NESTED);

		//type
		TYPE = nameBase.concat("type");
		vinfo[i++] = new VariableInfo(TYPE, "java.lang.String", true, VariableInfo.NESTED);

		//size
		SIZE = nameBase.concat("size");
		// Declared as java.lang.Long to match the Long the tag stores; contacts report 0.
		vinfo[i++] = new VariableInfo(SIZE, "java.lang.Long", true, VariableInfo.NESTED);

		//link to delete the attachment
		LINK_DELETE = nameBase.concat("linkdelete");
		vinfo[i++] = new VariableInfo(LINK_DELETE, "java.lang.String", true, VariableInfo.NESTED);
	}

	public VariableInfo[] getVariableInfo(TagData tagData) {
		return vinfo;
	}

}
