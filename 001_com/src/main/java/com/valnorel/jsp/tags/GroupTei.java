/*
 * Declares three nested scripting variables with the "group_" prefix: numnew as an Integer, and
 * type and linkview as Strings.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class GroupTei extends TagExtraInfo implements TeiClasses
{
	private static final String nameBase = "group_";

	/**
	 * Built per instance, after the static name constants below are already initialized.
	 */
	private VariableInfo[] vinfo =
		{
			new VariableInfo(
				NUM_NEW,
				"java.lang.Integer",
				true,
				VariableInfo.NESTED),
			new VariableInfo(
				TYPE,
				"java.lang.String",
				true,
				VariableInfo.NESTED),
			new VariableInfo(
				LINK_VIEW,
				"java.lang.String",
				true,
				VariableInfo.NESTED)
		};

	static final String TYPE = nameBase + "type";
	static final String NUM_NEW = nameBase + "numnew";
	static final String LINK_VIEW = nameBase + "linkview";
	
	public VariableInfo[] getVariableInfo(TagData tagData)
	{
		return vinfo;
	}
}
