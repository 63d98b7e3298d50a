package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class InAttachmentTei extends TagExtraInfo implements TeiClasses {
	public static final String TYPE_FILE = unscramble(toScrambledChars(""));
	public static final String TYPE_CONTACT = unscramble(toScrambledChars(""));
	private static final String nameBase = unscramble(toScrambledChars(""));
	static final String NAME = unscramble(toScrambledChars(""));
	static final String TYPE = unscramble(toScrambledChars(""));
	static final String SIZE = unscramble(toScrambledChars(""));
	static final String LINK_VIEW = unscramble(toScrambledChars(""));
	static final String LINK_SAVE = unscramble(toScrambledChars(""));
	static final String LINK_DOWNLOAD = unscramble(toScrambledChars(""));

	private static VariableInfo[] vinfo =
		{
			new VariableInfo(
				//var
				NAME,
				//type
				unscramble(toScrambledChars("")),
				//declare
				true,
				//scope
				VariableInfo.NESTED),
			new VariableInfo(
				//var
				TYPE,
				//type
				unscramble(toScrambledChars("")),
				//declare
				true,
				//scope
				VariableInfo.NESTED),
			new VariableInfo(
				//var
				SIZE,
				//type
				unscramble(toScrambledChars("")),
				//declare
				true,
				//scope
				VariableInfo.NESTED),
			new VariableInfo(
				//var
				LINK_VIEW,
				//type
				unscramble(toScrambledChars("")),
				//declare
				true,
				//scope
				VariableInfo.NESTED),
			new VariableInfo(
				//var
				LINK_SAVE,
				//type
			unscramble(toScrambledChars("")),
				//declare
				true,
				//scope
				VariableInfo.NESTED),
			new VariableInfo(
				//var
				LINK_DOWNLOAD,
				//type
			unscramble(toScrambledChars("")),
				//declare
				true,
				//scope
				VariableInfo.NESTED)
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
			cbuf[0] ^= 26;
		return cbuf;
	}
	private static String unscramble(char[] cbuf) {
		char[] key = {'"', 'o', '5', '\u0007', '\u001a',};

		for (int i = 0, l = cbuf.length; i < l; ++i)
			cbuf[i] ^= key[i % key.length];
		return new String(cbuf).intern();
	}

}
