/*
 * Declares the single Boolean scripting variable InAttachmentGroupTag sets to tell its body
 * whether the current item has any attachments.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class InAttachmentGroupTei extends TagExtraInfo implements TeiClasses {
	private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo("inattachmentgroup_hasattachments", "java.lang.Boolean", true, VariableInfo.NESTED)
		};
	
	/**
	 * Must equal the name in vinfo, since the tag stores the value under this key.
	 */
	static final String HAS_ATTACHMENTS = "inattachmentgroup_hasattachments";
	
	private static final String nameBase = "inattachmentgroup_";
	
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
}
