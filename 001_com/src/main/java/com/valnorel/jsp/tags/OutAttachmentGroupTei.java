package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the nine NESTED scripting variables that OutAttachmentGroupTag sets. Each name is
 * "outattachmentgroup_" plus a suffix, e.g. "outattachmentgroup_linkview".
 */
public class OutAttachmentGroupTei extends TagExtraInfo implements TeiClasses {
	
	/*package*/ static final String
	
	//link to add a contact
	LINK_ADD_CONTACTS,
	
	//link to add files
	LINK_ADD_FILES,
	
	//link to upload local files
	LINK_UPLOAD_FILES,

	//link to pick contacts
	LINK_PICK_CONTACTS,

	//link to pick local files
	LINK_PICK_LOCAL_FILES,

	//link to pick remote files
	LINK_PICK_REMOTE_FILES,

	//link to add personal info text
	LINK_ADD_PERSONAL_INFO,

	//link to view attachments folder
	LINK_VIEW,

	//the key to identify the attachments group
	ATTACHMENTS_KEY;

	/**
	 * Length must equal the number of vinfo[i++] assignments below; one more would throw
	 * ArrayIndexOutOfBoundsException while the class initializes.
	 */
	private static VariableInfo[] vinfo = new VariableInfo[9];

	private static final String nameBase = "outattachmentgroup_";

	static {
		int i=0;
	
		// Names are built here once, so the tag's attribute keys and the declared variable names
		// are the same strings.
		LINK_ADD_CONTACTS = nameBase.concat("linkaddcontacts");
		vinfo[i++] = new VariableInfo(LINK_ADD_CONTACTS, "java.lang.String", true, VariableInfo.NESTED);
		
		LINK_ADD_FILES = nameBase.concat("linkaddfiles");
		vinfo[i++] = new VariableInfo(LINK_ADD_FILES, "java.lang.String", true, VariableInfo.NESTED);
		
		LINK_UPLOAD_FILES = nameBase.concat("linkuploadfiles");
		vinfo[i++] = new VariableInfo(LINK_UPLOAD_FILES, "java.lang.String", true, VariableInfo.NESTED);
		
		LINK_PICK_CONTACTS = nameBase.concat("linkpickcontacts");
		vinfo[i++] = new VariableInfo(LINK_PICK_CONTACTS, "java.lang.String", true, VariableInfo.NESTED);

		LINK_PICK_LOCAL_FILES = nameBase.concat("linkpicklocalfiles");
		vinfo[i++] = new VariableInfo(LINK_PICK_LOCAL_FILES, "java.lang.String", true, VariableInfo.NESTED);

		LINK_PICK_REMOTE_FILES = nameBase.concat("linkpickremotefiles");
		vinfo[i++] = new VariableInfo(LINK_PICK_REMOTE_FILES, "java.lang.String", true, VariableInfo.NESTED);

		LINK_ADD_PERSONAL_INFO = nameBase.concat("linkaddpersonalinfo");
		vinfo[i++] = new VariableInfo(LINK_ADD_PERSONAL_INFO, "java.lang.String", true, VariableInfo.NESTED);
		
		LINK_VIEW = nameBase.concat("linkview");
		vinfo[i++] = new VariableInfo(LINK_VIEW, "java.lang.String", true, VariableInfo.NESTED);

		ATTACHMENTS_KEY = nameBase.concat("attachmentskey");
		vinfo[i++] = new VariableInfo(ATTACHMENTS_KEY, "java.lang.String", true, VariableInfo.NESTED);
	}

	/**
	 * Returns the same shared array whatever the tag data.
	 */
	public VariableInfo[] getVariableInfo(TagData tagData) {
		return vinfo;
	}

}
