/*
 * Describes to the JSP container the one scripting variable named by HAS_ATTACHMENTS. All names
 * and type names here are stored scrambled and are restored by unscramble while the class loads.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
* TagExtraInfo class for in-attachment-group
*/
public class InAttachmentGroupTei extends TagExtraInfo implements TeiClasses {
	private static final String nameBase = unscramble(toScrambledChars(""));
	static final String HAS_ATTACHMENTS = unscramble(toScrambledChars(""));

	/**
	 * NESTED scope limits the variable to the tag body, and true asks the container to declare it
	 * as a new variable.
	 */
	private static VariableInfo[] vinfo =
		{
			new VariableInfo(
				//var
				HAS_ATTACHMENTS,
				//type
				unscramble(toScrambledChars("")),
				//declare
				true,
				//scope
				VariableInfo.NESTED),
				};

	/**
	* @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(TagData)
	*/
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
	private static char[] toScrambledChars(String s) {
		char[] cbuf = s.toCharArray();
		if (cbuf.length < 2)
			cbuf[0] ^= 8;
		return cbuf;
	}
	/**
	 * Each char is XORed with key[i % 5], so index 7 uses key[2]; interning makes equal results
	 * share one String instance.
	 */
	private static String unscramble(char[] cbuf) {
		char[] key = {'7', 'B', 'Q', '7', '\b',};

		for (int i = 0, l = cbuf.length; i < l; ++i)
			cbuf[i] ^= key[i % key.length];
		return new String(cbuf).intern();
	}

}
