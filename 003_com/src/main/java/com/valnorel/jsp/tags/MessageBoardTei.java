/*
 * Declares eleven scripting variables for the message board tag's body to the JSP container, each
 * NESTED and each newly declared. Their names and class names are computed once at class load
 * through toXorChars and decodeString and held in one static array. getVariableInfo returns that
 * array unchanged for every TagData. Because the container fills each variable from the page
 * attribute with the same name, these names have to agree with the attribute names the tag handler
 * sets.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MessageBoardTei extends TagExtraInfo implements TeiClasses {
	private static final String nameBase = decodeString(toXorChars(""));
	final static String ID = decodeString(toXorChars(""));
	final static String LINK_MSGBOARD = decodeString(toXorChars(""));
	final static String LINK_NEW_TOPIC = decodeString(toXorChars(""));
	final static String LINK_MARK_ALL_READ = decodeString(toXorChars(""));
	final static String LINK_MARK_SELECTED_READ = decodeString(toXorChars(""));
	final static String LINK_MARK_SELECTED_UNREAD = decodeString(toXorChars(""));
	final static String LINK_DELETE_SELECTED = decodeString(toXorChars(""));
	final static String CAN_POST = decodeString(toXorChars(""));
	final static String CAN_DELETE = decodeString(toXorChars(""));
	final static String NAME = decodeString(toXorChars(""));
	final static String NUMNEW = decodeString(toXorChars(""));
	
	/**
	 * Each entry pairs a name constant above with its class name; the order here is only the order
	 * of the declarations, not the order the tag sets attributes.
	 */
	private static VariableInfo[] vinfo = {
		new VariableInfo(
			ID,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			LINK_MSGBOARD,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			LINK_NEW_TOPIC,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			LINK_DELETE_SELECTED,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			LINK_MARK_ALL_READ,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			LINK_MARK_SELECTED_READ,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			LINK_MARK_SELECTED_UNREAD,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			CAN_POST,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			CAN_DELETE,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			NAME,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			NUMNEW,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
	};
	
	/**
	 * Returns the shared static array itself, so every use of the tag sees the same VariableInfo
	 * objects.
	 */
	@Override
	public VariableInfo[] getVariableInfo(final TagData data) {
		return vinfo;
	}
	
	
	
	/**
	 * Returns the input's chars; a one-char input also has that char XORed with the value
	 * decodeString uses at index 4.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) chars[0] ^= 6;
		return chars;
	}
	/**
	 * XORs each char in place with one of five values chosen by index modulo 5, then interns the
	 * result so equal strings share one instance.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, l = chars.length; i < l; i++) {
			switch (i % 5) {
				case 0: chars[i] ^= 30; break;
				case 1: chars[i] ^= 4; break;
				case 2: chars[i] ^= 63; break;
				case 3: chars[i] ^= 59; break;
				default: chars[i] ^= 6; break;
			}
		}
		return new String(chars).intern();
	}
}
