/*
 * Declares the three link variables that the whitelist tag exposes to its body, all NESTED and
 * each declared new. Names and class names are decoded once at class load, and getVariableInfo
 * hands the same array to every caller.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class WhiteListTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase =
		decodeString(toCharKey(""));

	/**
	 * These are initialized before vinfo because static fields run in textual order, and vinfo
	 * needs them set when its entries are built.
	 */
	static final String
		VI_LINKCOMPOSE = decodeString(toCharKey("")),
		VI_LINKDELETEGROUP = decodeString(toCharKey("")),
		VI_LINKVIEW = decodeString(toCharKey(""))
		;

	/*
		Prepares an encoded constant for decoding.
		*/
	private static char[] toCharKey(String key) {
		char[] buffer = key.toCharArray();

		if (buffer.length < 2)
			buffer[0] ^= 0x59;

		return buffer;
	}

	/*
		Decodes an encoded constant with a repeating five-value XOR key.
		*/
	private static String decodeString(char[] buffer) {

		for (int x = 0, len = buffer.length; x < len; x += 1) {
			final char bs;
			switch(x % 5) {
			case 0:
				bs = 0x38;
				break;
			case 1:
				bs = 0x6c;
				break;
			case 2:
				bs = 0x9;
				break;
			case 3:
				bs = 0x34;
				break;
			default:
				bs = 0x59;
				break;
			}
			buffer[x] ^= bs;
		}

		return new String(buffer).intern();
	}

	private static VariableInfo[] vinfo = {
		new VariableInfo(
			VI_LINKCOMPOSE,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			VI_LINKDELETEGROUP,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			VI_LINKVIEW,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED)
	};

	/**
	 * The TagData is not read, so the three variables are declared for every use of the tag.
	 */
	public VariableInfo[] getVariableInfo(TagData t) {
		return vinfo;
	}
}
