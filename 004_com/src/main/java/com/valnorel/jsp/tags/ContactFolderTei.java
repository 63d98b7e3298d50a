/*
 * Tells the JSP container which scripting variables the folder tag's body may use. Each
 * VariableInfo pairs a variable name from one of the constants with a class name, declares the
 * variable new (true) and gives it NESTED scope, so it exists only between the tag's start and
 * end. The container reads each variable from the page attribute of that name, so these names have
 * to agree with the attribute names the tag sets. Every string is produced by decodeString when
 * the class loads.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ContactFolderTei extends TagExtraInfo implements TeiClasses
{
	private final static String nameBase = decodeString(toXorChars(""));

	/**
	 * Package-visible constants, initialised in declaration order; they must stay above vinfo,
	 * because static initialisers run top to bottom and vinfo would otherwise read null names.
	 */
	final static String ID = decodeString(toXorChars(""));

	final static String NAME = decodeString(toXorChars(""));

	final static String PATHNAME = decodeString(toXorChars(""));

	final static String CAN_DELETE = decodeString(toXorChars(""));

	final static String CAN_CREATE = decodeString(toXorChars(""));

	final static String CAN_WRITE = decodeString(toXorChars(""));

	final static String IS_BASE = decodeString(toXorChars(""));

	final static String LINK_FOLDER = decodeString(toXorChars(""));

	final static String LINK_COMPOSE = decodeString(toXorChars(""));

	final static String LINK_IMPORT_CSV = decodeString(toXorChars(""));

	final static String LINK_EXPORT_CSV = decodeString(toXorChars(""));

	final static String CURRENT_FILTER = decodeString(toXorChars(""));

	final static String LINK_DELETE_SELECTED = decodeString(toXorChars(""));

	final static String LINK_COPY_SELECTED = decodeString(toXorChars(""));

	final static String LINK_MOVE_SELECTED = decodeString(toXorChars(""));

	/**
	 * The scripting variables exposed by the tag.
	 */
	static VariableInfo[] vinfo = new VariableInfo []
	{
		new VariableInfo(ID, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_FOLDER, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_COMPOSE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_DELETE_SELECTED, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_COPY_SELECTED, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_MOVE_SELECTED, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_IMPORT_CSV, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_EXPORT_CSV, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(CURRENT_FILTER, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(CAN_WRITE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(CAN_DELETE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(CAN_CREATE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(IS_BASE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(NAME, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(PATHNAME, decodeString(toXorChars("")), true, VariableInfo.NESTED),
	};

	/**
	 * Ignores the tag's attribute data and returns the one shared static array, so every use
	 * declares the same fifteen variables; a caller that changed the array would change it for all
	 * uses.
	 */
	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}
	/**
	 * Returns the characters of s; when there are fewer than two, the first is XORed with 11
	 * before decodeString runs.
	 */
	private static char[] toXorChars(String s)
	{
		char[] c = s.toCharArray();
		if(c.length < 2) c[0] ^= 11;
		return c;
	}
	/**
	 * XORs each character with a key chosen by position modulo 5: 96, 101, 17, 35, or 11 in the
	 * fifth slot; for example index 6 gives 6 % 5 = 1, key 101.
	 */
	private static String decodeString(char[] s)
	{
		for(int i = 0, n = s.length; i < n; i++)
		{
			char d = 11;
			switch(i % 5)
			{
				case 0 : d = 96; break;
				case 1 : d = 101; break;
				case 2 : d = 17; break;
				case 3 : d = 35; break;
			}
			s[i] ^= d;
		}
		// Interning lets equal names share a single String instance.
		return new String(s).intern();
	}
}
