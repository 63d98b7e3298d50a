/*
 * Represents a folder of calendars that always reports itself as a folder. It returns one fixed
 * icon path for every instance and builds its display name by looking up its name in the
 * TRANSLATION_GROUP section of Messages for the given language. Both constants are computed once
 * at class load by decipherString.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

public class CalendarFolderDatum extends Datum
{
	public CalendarFolderDatum(final String name) throws FreedomException
	{
		super(name);
	}

	public String getIconResourcePath()
	{
		return(iconPath);
	}

	/**
	 * The result is whatever Messages returns for this name, and no fallback to the raw name is
	 * applied here.
	 */
	public String getDisplayName(final String lang)
	{
		final String name = getName();
		String displayName = Messages.getMessageSection(lang, TRANSLATION_GROUP, name);

		return(displayName);
	}

	private static String iconPath = decipherString(toXorChars(""));

	public static final String TRANSLATION_GROUP = decipherString(toXorChars(""));

	public boolean isFolder()
	{
		return true;
	}

	private static char[] toXorChars(String s)
	{
		char[] ca = s.toCharArray();

		if(ca.length<2)
		{
			ca[0] ^= '\u004A';
		}

		return(ca);
	}

	/**
	 * XORs each char in place with one of five keys chosen by index modulo 5, then interns the
	 * result.
	 */
	private static String decipherString(final char[] sc)
	{
		final int c = sc.length;

		for(int i=0; i<c; i++)
		{
			final char t = sc[i];
			final char xor;

			switch(i%5)
			{
				case 0: xor = '\u0013'; // 19;
					break;
				case 1: xor = '\u003C'; // 60;
					break;
				case 2: xor = '\u005F'; // 95;
					break;
				case 3: xor = '\u0042'; // 66;
					break;
				default: xor = '\u004A'; // 74;
					break;
			}
			sc[i] = (char)(t ^ xor);
		}

		return(new String(sc).intern());
	}
}
