/*
 * Declares to the JSP translator the scripting variables that FileFolderTag places in page scope,
 * so a JSP body can use them as typed Java variables. Each name is built from the "filefolder_"
 * prefix, and each entry names the Java type the tag stores under it. The translator receives the
 * same array for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class FileFolderTei extends TagExtraInfo implements TeiClasses {
	/**
	 * Prefix for every name, e.g. ID becomes "filefolder_id"; the names double as Java variable
	 * names in the body, so they must remain valid identifiers.
	 */
	private static final String nameBase = "filefolder_";
	/**
	 * Package-private keys used by FileFolderTag in the same package; renaming one also renames
	 * the variable that JSP pages refer to.
	 */
	static final String ID = nameBase + "id";
	static final String CAN_WRITE = nameBase + "canwrite";
	static final String MODIFIED = nameBase + "modifieddate";
	static final String NAME = nameBase + "name";
	static final String PATH = nameBase + "path";
	static final String DESCRIPTION = nameBase + "description";
	static final String LINK_FOLDER = nameBase + "linkview";
	static final String LINK_DELETE_SELECTED = nameBase +
		"linkdeleteselected";
	static final String LINK_COPY_SELECTED = nameBase + "linkcopyselected";
	static final String LINK_MOVE_SELECTED = nameBase + "linkmoveselected";
	static final String LINK_UPLOAD = nameBase + "linkupload";
	static final String LINK_DO_UPLOAD = nameBase + "linkdoupload";
	static final String IS_LOCKED = nameBase + "islocked";
	static final String IS_LOCKED_THIS_USER = nameBase + "islockedbythisuser";
	static final String CAN_UNLOCK = nameBase + "canunlock";
	static final String LOCK_OWNER = nameBase + "lockowner";
	static final String LOCK_TIME = nameBase + "lockdate";
	static final String LINK_LOCK = nameBase + "linklock";
	static final String LINK_UNLOCK = nameBase + "linkunlock";
	static final String LINK_LOCK_SELECTED = nameBase + "linklockselected";
	static final String LINK_UNLOCK_SELECTED = nameBase +
		"linkunlockselected";
	/**
	 * Each entry declares (true) a new variable with NESTED scope, visible only between the tag's
	 * start and end. Its type string must match what the tag stores: ID is java.lang.Long because
	 * the tag stores new Long(folder.getId()), and MODIFIED is java.util.Date to match new
	 * Date(folder.getLastModified()); a mismatch makes the generated cast fail at runtime.
	 */
	static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo(
			ID,
			"java.lang.Long",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LINK_FOLDER,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LINK_DELETE_SELECTED,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LINK_COPY_SELECTED,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LINK_MOVE_SELECTED,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LINK_UPLOAD,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LINK_DO_UPLOAD,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			CAN_WRITE,
			"java.lang.Boolean",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			MODIFIED,
			"java.util.Date",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			NAME,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			PATH,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			DESCRIPTION,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			IS_LOCKED,
			"java.lang.Boolean",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			IS_LOCKED_THIS_USER,
			"java.lang.Boolean",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			CAN_UNLOCK,
			"java.lang.Boolean",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LOCK_OWNER,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LOCK_TIME,
			"java.util.Date",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LINK_LOCK,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LINK_UNLOCK,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LINK_LOCK_SELECTED,
			"java.lang.String",
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			LINK_UNLOCK_SELECTED,
			"java.lang.String",
			true,
			VariableInfo.NESTED)
	};
	public FileFolderTei()
	{
		super();
	}
	/**
	 * Returns the one static array whatever tagData holds, so the variables do not depend on the
	 * tag's attributes, and any change to the array would affect every later call.
	 */
	public VariableInfo[] getVariableInfo(TagData tagData) {
		return vinfo;
	}
}
