/*
 * Declares the two String scripting variables, emailsearch_linknew and emailsearch_linkexecute,
 * matching the attribute names EmailSearchTag stores, visible only inside the tag body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailSearchTei extends TagExtraInfo implements TeiClasses
{
	private static VariableInfo[] vinfo;

	private static final String nameBase = "emailsearch_";

	final static String LINK_EXECUTE= nameBase+"linkexecute";
	final static String LINK_NEW    = nameBase+"linknew";

/*
	Variables initialized as:
	- emailsearch_linknew: new search link
	- emailsearch_linkexecute: link to execute search of current folder
*/

	static
	{
		vinfo = new VariableInfo[] {
		    new VariableInfo(LINK_NEW, "java.lang.String", true, VariableInfo.NESTED),
			new VariableInfo(LINK_EXECUTE, "java.lang.String", true, VariableInfo.NESTED)
		};
	}

	/**
	 * Returns the array built once at class load, whatever the tag's attributes.
	 */
	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}

}
