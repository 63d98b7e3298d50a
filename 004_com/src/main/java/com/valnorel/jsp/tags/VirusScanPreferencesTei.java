/*
 * Tells the JSP translator about the seven scripting variables that the virus scan preferences tag
 * exposes to its body. Each is marked NESTED, so it is declared new and visible only between the
 * start and end tags. Variable names and class names are decoded constants built at class load,
 * and getVariableInfo returns the same array for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class VirusScanPreferencesTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase =
		decodeString(toCharKey(""));

	/**
	 * These constants are declared above vinfo because static fields initialize in textual order.
	 * If vinfo were placed above them, its entries would read the names while they are still null.
	 */
	static final String
		LINK_UPDATE = decodeString(toCharKey("")),
		ENABLED = decodeString(toCharKey("")),
		COMMAND = decodeString(toCharKey("")),
		RESPONSETYPE = decodeString(toCharKey("")),
		SUCCESSCODE = decodeString(toCharKey("")),
		DELAY = decodeString(toCharKey("")),
		USE_QUOTES = decodeString(toCharKey(""))
		;

	/*
		Prepares an encoded constant for decoding.
		*/
	private static char[] toCharKey(String key) {
		char[] buffer = key.toCharArray();

		if (buffer.length < 2)
			buffer[0] ^= 0x2f;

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
				bs = 0x70;
				break;
			case 1:
				bs = 0x24;
				break;
			case 2:
				bs = 0x41;
				break;
			case 3:
				bs = 0x2e;
				break;
			default:
				bs = 0x2f;
				break;
			}
			buffer[x] ^= bs;
		}

		return new String(buffer).intern();
	}

	/**
	 * Each entry pairs a variable name with a decoded class name. The true flag asks the
	 * translator to declare a new variable.
	 */
	private static VariableInfo[] vinfo = {
		new VariableInfo(
			LINK_UPDATE,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			ENABLED,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			RESPONSETYPE,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			SUCCESSCODE,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			COMMAND,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			DELAY,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			USE_QUOTES,
			decodeString(toCharKey("")),
			true,
			VariableInfo.NESTED)
	};

	/**
	 * The TagData is ignored, so the variables are declared whatever attributes the tag has, and
	 * every caller shares this one array.
	 */
	public VariableInfo[] getVariableInfo(TagData t) {
		return vinfo;
	}
}
