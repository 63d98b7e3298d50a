package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class NumberListTei extends TagExtraInfo {

	static {
		NUMBER = decodeString(toXorKey(""));
		nameBase = decodeString(toXorKey(""));
	}

	private static final String nameBase;
	static final String NUMBER;

	private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo(NUMBER, decodeString(toXorKey("")), true, VariableInfo.NESTED)
	};

	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}

	private static char[] toXorKey(String encode) {
		char[] chars = encode.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= '=';
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		int i, end;

		for (i = 0, end = chars.length; i < end; i++) {
			chars[i] ^= (char) (i % 5 == 0 ? '\u0010' : i % 5 == 1 ? 'j' : i % 5 == 2 ? '^' : i % 5 == 3 ? '\u0001' : '=');
		}
		return new String(chars).intern();
	}
}
