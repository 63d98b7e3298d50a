/*
 * Tells the JSP container which scripting variables the file/folder tag exposes to its body. Each
 * VariableInfo pairs a name constant with a class-name string, is declared as new, and has NESTED
 * scope, so it is visible only inside the tag body. The static initializer fills the name
 * constants and then the shared array with the file's own pair of helpers, which use different
 * keys from the tag class. getVariableInfo ignores its argument and returns that one array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class FileFolderTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase;

	/**
	 * These constants are package-private, so other classes in this package can read the same
	 * variable names.
	 */
	static final String ID;

	static final String CAN_WRITE;

	static final String MODIFIED;
	static final String NAME;
	static final String PATH;
	static final String DESCRIPTION;

	static final String LINK_FOLDER;
	static final String LINK_DELETE_SELECTED;
	static final String LINK_COPY_SELECTED;
	static final String LINK_MOVE_SELECTED;

	static final String LINK_UPLOAD;
	static final String LINK_DO_UPLOAD;

	static final String IS_LOCKED;
	static final String IS_LOCKED_THIS_USER;
	static final String CAN_UNLOCK;
	static final String LOCK_OWNER;
	static final String LOCK_TIME;
	static final String LINK_LOCK_SELECTED;
	static final String LINK_UNLOCK_SELECTED;
	static final String LINK_LOCK;
	static final String LINK_UNLOCK;
	static final String LINK_ZIP_AND_DOWNLOAD_SELECTED;
	static final String LINK_ZIP_AND_DOWNLOAD_FOLDER;

	/**
	 * Stays null until the static block runs; that happens at class initialization, before
	 * getVariableInfo can be called.
	 */
	static VariableInfo[] vinfo = null;

	/**
	 * Returns the shared static array itself rather than a copy, whatever the TagData holds.
	 */
	public VariableInfo[] getVariableInfo(TagData tagData) {
		return vinfo;
	}

	static {

		// The name constants are assigned before the array is built, because each VariableInfo
		// constructor reads one of them.
		nameBase = fromScrambled(toScrambled(""));

		ID = fromScrambled(toScrambled(""));

		CAN_WRITE = fromScrambled(toScrambled(""));

		MODIFIED = fromScrambled(toScrambled(""));

		NAME = fromScrambled(toScrambled(""));

		PATH = fromScrambled(toScrambled(""));

		DESCRIPTION = fromScrambled(toScrambled(""));

		LINK_FOLDER = fromScrambled(toScrambled(""));

		LINK_DELETE_SELECTED = fromScrambled(toScrambled(""));

		LINK_COPY_SELECTED = fromScrambled(toScrambled(""));

		LINK_MOVE_SELECTED = fromScrambled(toScrambled(""));

		LINK_UPLOAD = fromScrambled(toScrambled(""));

		LINK_DO_UPLOAD = fromScrambled(toScrambled(""));

		IS_LOCKED = fromScrambled(toScrambled(""));

		IS_LOCKED_THIS_USER = fromScrambled(toScrambled(""));

		CAN_UNLOCK = fromScrambled(toScrambled(""));

		LOCK_OWNER = fromScrambled(toScrambled(""));

		LOCK_TIME = fromScrambled(toScrambled(""));

		LINK_LOCK = fromScrambled(toScrambled(""));

		LINK_UNLOCK = fromScrambled(toScrambled(""));

		LINK_LOCK_SELECTED = fromScrambled(toScrambled(""));

		LINK_UNLOCK_SELECTED = fromScrambled(toScrambled(""));

		LINK_ZIP_AND_DOWNLOAD_SELECTED = fromScrambled(toScrambled(""));

		LINK_ZIP_AND_DOWNLOAD_FOLDER = fromScrambled(toScrambled(""));

		// Each entry is declared true and given NESTED scope; the second argument is the
		// variable's class name, built with the same helpers.
		vinfo = new VariableInfo[] {
				new VariableInfo(ID, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_FOLDER, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_DELETE_SELECTED, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_COPY_SELECTED, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_MOVE_SELECTED, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_UPLOAD, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_DO_UPLOAD, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(CAN_WRITE, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(MODIFIED, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(NAME, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(PATH, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(DESCRIPTION, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(IS_LOCKED, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(IS_LOCKED_THIS_USER, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(CAN_UNLOCK, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LOCK_OWNER, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LOCK_TIME, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_LOCK, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_UNLOCK, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_LOCK_SELECTED, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_UNLOCK_SELECTED, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_ZIP_AND_DOWNLOAD_SELECTED, fromScrambled(toScrambled("")), true, VariableInfo.NESTED),
				new VariableInfo(LINK_ZIP_AND_DOWNLOAD_FOLDER, fromScrambled(toScrambled("")), true, VariableInfo.NESTED), };
	}

	/**
	 * The following code deals with the decoding of the XOR-scrambled
	 * Strings.
	 */
	private static char[] toScrambled(String rawString) {
		// Same shape as the tag class helper but with key 76: a string shorter than two characters
		// has its first character XORed with 76.
		char[] raw = rawString.toCharArray();
		if (raw.length < 2) {
			raw[0] = (char) (raw[0] ^ 76);
		}
		return raw;
	}

	/**
	 * The keys cycle by position modulo 5 through 69, 108, 8, 55 and 76; position 6 gives 6 % 5 =
	 * 1 and key 108. The given array is changed in place.
	 */
	private static String fromScrambled(char[] raw) {
		int length = raw.length;
		char[] result = raw;
		for (int i = 0; i < length; i++) {

			int key = 0;
			switch (i % 5) {
			case 0:
				key = 69;
				break;
			case 1:
				key = 108;
				break;
			case 2:
				key = 8;
				break;
			case 3:
				key = 55;
				break;
			default:
				key = 76;
				break;
			}
			result[i] = (char) (result[i] ^ key);
		}
		// The decoded value is interned, so repeated names share one instance.
		return (new String(result)).intern();
	} // END OF TRANSCODING CODE
}
