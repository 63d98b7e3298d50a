/*
 * Declares three nested scripting variables for a filter-group view: an id as Long and two String
 * links, each named with the mailfiltergroup_ prefix. The tag paired with this class must store
 * page attributes under these names with these types, and each variable is visible only inside
 * that tag's body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailFilterGroupTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase = "mailfiltergroup_";

	static final String VI_LINKDELETESELECTED = nameBase + "linkdeleteselected";
	static final String VI_LINKCREATEFILTER = nameBase + "linkcreate";

	static final String VI_ID = nameBase + "id";

	private static VariableInfo[] vinfo =
	{
		new VariableInfo	(
		VI_ID,
		"java.lang.Long",
		true,
		VariableInfo.NESTED),
		
		new VariableInfo	(
		VI_LINKCREATEFILTER,
		"java.lang.String",
		true,
		VariableInfo.NESTED),
		
		new VariableInfo	(
		VI_LINKDELETESELECTED,
		"java.lang.String",
		true,
		VariableInfo.NESTED)
	};

	public VariableInfo[] getVariableInfo(TagData data)
	{return vinfo;}
}
