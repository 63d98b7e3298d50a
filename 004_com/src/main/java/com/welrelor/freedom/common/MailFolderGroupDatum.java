/*
 * Groups mail folders under a named node. Its display name and lookup by translated child name
 * both use the translation section in groupNames[0], and groupNames[1] gives its icon path.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

public class MailFolderGroupDatum extends Datum {
	private static String[] groupNames = {
		decipherString(toXorChars("")),
		decipherString(toXorChars(""))
	};
	public MailFolderGroupDatum(String name) throws FreedomException {
		super(name);
	}
	public String getIconResourcePath() {
		return groupNames[1];
	}
	public String getDisplayName(String accountName) {
		String name = getName();
		return Messages.getMessageSection(accountName, groupNames[0], name);
	}
	public Datum getChildByTranslatedName(String name,
		boolean cis, String accountName) {
		// Delegates to the inherited four-argument lookup, adding this group's translation
		// section; cis is passed through unchanged.
		return getChildByTranslatedName(name, cis, accountName, groupNames[0]);
	}
	public boolean isFolder() {
		return true;
	}
	private static char[] toXorChars(String normalString) {
		char[] chars = normalString.toCharArray();
		if (chars.length < 2) chars[0] = (char)(chars[0]^((byte)0x55));
		return chars;
	}
	private static String decipherString(char[] chars) {
		for (int i = 0,I = chars.length; i < I; i++) {
			int key;
			switch (i%5) {
				case 0: key = 106; break;
				case 1: key = 33; break;
				case 2: key = 82; break;
				case 3: key = 81; break;
				default: key = 85; break;
			}
			chars[i] = (char)(chars[i]^key);
		}
		return new String(chars).intern();
	}
}
