package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MonthListTei extends TagExtraInfo {

	static {
		VALUE = decodeString(toXorKey(""));
		NAME = decodeString(toXorKey(""));
		nameBase = decodeString(toXorKey(""));
	}

	private static final String nameBase;
	static final String VALUE;
	static final String NAME;

	private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo(VALUE, decodeString(toXorKey("")), true, VariableInfo.NESTED),
		new VariableInfo(NAME, decodeString(toXorKey("")), true, VariableInfo.NESTED)
	};

	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}

	private static char[] toXorKey(String encode) {
		char[] chars = encode.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= '\u0007';
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		int i, end;

		for (i = 0, end = chars.length; i < end; i++) {
			chars[i] ^= (char) (i % 5 == 0 ? '|' : i % 5 == 1 ? ']' : i % 5 == 2 ? '}' : i % 5 == 3 ? 'h' : '\u0007');
		}
		return new String(chars).intern();
	}
}
