/*
 * A folder datum for calendars with one fixed icon path for all instances. Its display name is its
 * own name looked up in the message catalog under TRANSLATION_GROUP for the given locale.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;

public class CalendarFolderDatum extends Datum {

	private static String iconPath = decrypt(enc(""));

	public final static String TRANSLATION_GROUP = decrypt(enc(""));

	public CalendarFolderDatum(String name) throws FreedomException {
		super(name);
	}

	public String getIconResourcePath() {
		return iconPath;
	}

	/**
	 * The datum's name acts as the catalog key within TRANSLATION_GROUP.
	 */
	public String getDisplayName(String locale) {
		String s = getName();
		return MessageCatalog.getScopedString(locale, TRANSLATION_GROUP, s);
	}

	public boolean isFolder() {

		return true;
	}

	private static char[] enc(String s) {
		char[] e = s.toCharArray();
		if (e.length < 2)
			e[0] ^= 5;
		return e;
	}

	private static String decrypt(char[] e) {
		int j = e.length;
		for (int i = 0; i < j; i++)
			e[i] = (char) (e[i] ^ ((i % 5 == 0) ? 79 : (i % 5 == 1) ? 96
					: (i % 5 == 2) ? 46 : (i % 5 == 3) ? 120 : 5));
		return new String(e).intern();
	}

}
