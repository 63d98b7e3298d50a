/*
 * Declares three NESTED scripting variables, for id, address and update link, that the whitelist
 * address tag body can use. Names and class names are decoded once at class load, and the same
 * array is returned for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class WhiteListAddressTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase =
		decodeString(toCharKey(""));

	/**
	 * These must stay above vinfo, because static fields initialize in textual order and vinfo
	 * reads them when it is built.
	 */
	static final String
		VI_ID = decodeString(toCharKey("")),
		VI_ADDRESS = decodeString(toCharKey("")),
		VI_LINKUPDATE = decodeString(toCharKey(""))
		;

	/*
		Prepares an encoded constant for decoding.
		*/
	private static char[] toCharKey(String key) {
		char[] buffer = key.toCharArray();

		if (buffer.length < 2)
			buffer[0] ^= 0x61;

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
				bs = 0x75;
				break;
			case 1:
				bs = 0xe;
				break;
			case 2:
				bs = 0xb;
				break;
			case 3:
				bs = 0x72;
				break;
			default:
				bs = 0x61;
				break;
			}
			buffer[x] ^= bs;
		}

		return new String(buffer).intern();
	}

	/**
	 * Each entry's true flag asks for a new declaration, and NESTED limits the variable to the tag
	 * body.
	 */
	private static VariableInfo[] vinfo = {
		new VariableInfo(
			VI_ID,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			VI_ADDRESS,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			VI_LINKUPDATE,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED)
	};

	/**
	 * The TagData argument is not consulted, so the declarations never depend on the tag's
	 * attributes.
	 */
	public VariableInfo[] getVariableInfo(TagData t) {
		return vinfo;
	}
}
