/*
 * Declares the scripting variables of HtmlFileTag: every entry FileTei declares, followed by the
 * decoded content and the save link.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class HtmlFileTei extends FileTei implements TeiClasses {

	private static VariableInfo[] myInfo = new VariableInfo[] {
			new VariableInfo("htmlfile_content", "java.lang.String", true, VariableInfo.NESTED),
			new VariableInfo("htmlfile_linksavecontent", "java.lang.String", true, VariableInfo.NESTED) };

	private static VariableInfo[] mergedInfo;

	public static final String LINK_SAVECONTENT = "htmlfile_linksavecontent";

	/**
	 * JSP VariableInfo.getVarName() property for the file restored as text
	 */
	public static final String CONTENT = "htmlfile_content";

	private static final String nameBase = "htmlfile_";

	public VariableInfo[] getVariableInfo(TagData data) {
		// Each call builds a fresh array with FileTei's entries first and this class's two after
		// them; if FileTei declared three, the result would hold five, the last two being content
		// and save link.
		VariableInfo[] mergedInfo = new VariableInfo[FileTei.vinfo.length + myInfo.length];
		System.arraycopy(FileTei.vinfo, 0, mergedInfo, 0, FileTei.vinfo.length);
		System.arraycopy(myInfo, 0, mergedInfo, FileTei.vinfo.length,
				myInfo.length);
		return mergedInfo;
	}

}
