/*
 * Represents a calendar as a folder-like Datum that carries a description, create/delete/change
 * flags, share settings, an optional resource id and a display color. A color is assigned lazily
 * from a fixed palette the first time it is asked for. The palette position comes from a counter
 * shared by all instances, so the order in which calendars first ask for a color decides which
 * color each gets. The icon path depends on the share state, and the display name is looked up
 * through Messages using the calendar's name. The constant strings are built at class load by
 * decipherString.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

public class CalendarDatum extends Datum implements Shareable
{
	public static final String serviceName;
	public static final String rootNameGroup;
	public static final String rootNameMyCalendar;
	public static final String shareGroup;
	public static final String TRANSLATION_GROUP;
	public String description;
	private ShareSettings shareSettings = new ShareSettings();
	public transient Datum[] calendars = null;
	public boolean canCreate = true;
	public boolean canDelete = true;
	public boolean canChange = true;
	public static final int ACCESS_READ = 1;
	public static final int ACCESS_POST = 2;
	public static final int ACCESS_DELETE = 4;
	/**
	 * One static array is shared by every instance and returned as is by getAccessTypes, so its
	 * order is the order callers see.
	 */
	private static int[] accessTypes = {ACCESS_READ, ACCESS_POST, ACCESS_DELETE};
	public static final String oldColors[] = new String[]{decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars(""))};
	public long idresource; // non-zero when this calendar belongs to a resource
	/**
	 * Static and unsynchronized, so the counter is shared by every CalendarDatum in the class
	 * loader rather than kept per calendar.
	 */
	private static int nextColorCodeForNewCalendar = 0;

	private static String encodedStrings[] = { decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")) };

	public CalendarDatum(String s)
	{
		super(s);
		description = "";
	}

	/**
	 * Assigns a color only when none is set, so a value given through setColorCode is never
	 * replaced. With the 8 palette entries, the 9th calendar to ask finds the counter at 8, resets
	 * it to 0 and gets oldColors[0].
	 */
	public String getColorCode()
	{
		if(colorCode==null)
		{
			// The wrap happens before the read, so the index used is always within the palette.
			if(nextColorCodeForNewCalendar>=oldColors.length)
				nextColorCodeForNewCalendar = 0;

			colorCode = oldColors[nextColorCodeForNewCalendar++];
		}
		return colorCode;
	}

	public void setColorCode(String s)
	{
		colorCode = s;
	}

	private String colorCode;

	public boolean isFolder()
	{
		return true;
	}

	public boolean isShared()
	{
		return getShareSettings().isShared();
	}

	public boolean isLinked()
	{
		return getShareSettings().isLinked();
	}

	/**
	 * Linked is tested before shared, so a calendar that is both gets the linked icon.
	 */
	public String getIconResourcePath()
	{
		if(isLinked())
			return encodedStrings[6];
		else if(isShared())
			return encodedStrings[5];
		else
			return encodedStrings[4];
	}

	public String getDisplayName(final String lang)
	{
		final String name = getName();
		String displayName = Messages.getMessageSection(lang, TRANSLATION_GROUP, name);

		return displayName;
	}

	public ShareSettings getShareSettings()
	{
		return shareSettings;
	}

	/**
	 * Maps each of the three ACCESS_ constants to its text, and any other value throws an Error
	 * rather than returning null.
	 */
	public String getAccessDescription(int accessType)
	{
		switch(accessType)
		{
			case ACCESS_READ:
				return encodedStrings[0];

			case ACCESS_POST:
				return encodedStrings[3];

			case ACCESS_DELETE:
				return encodedStrings[1];
		}

		throw(new Error(encodedStrings[2]));
	}

	public int[] getAccessTypes()
	{
		return accessTypes;
	}

	public int getDatumLoaderType()
	{
		return 9;
	}

	public boolean isResourceCalendar()
	{
		return idresource != 0;
	}

	private static char[] toXorChars(String s)
	{
		char[] ca = s.toCharArray();

		if(ca.length<2)
		{
			ca[0] ^= '\u004B';
		}

		return(ca);
	}

	/**
	 * XORs each char in place with one of five keys chosen by its index modulo 5, so the array
	 * passed in is changed. It then interns the result, so equal constants share one String
	 * instance.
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
				case 0: xor = '\u0043'; // 67;
					break;
				case 1: xor = '\u001F'; // 31;
					break;
				case 2: xor = '\u001e'; // 30;
					break;
				case 3: xor = '\u0021'; // 33;
					break;
				default: xor = '\u004B'; // 75;
					break;
			}
			sc[i] = (char)(t ^ xor);
		}

		return(new String(sc).intern());
	}

	/**
	 * Runs once at class load, after the field initializers above it, so these constants are set
	 * before any instance exists.
	 */
	static
	{
		shareGroup = decipherString(toXorChars(""));
		rootNameGroup = decipherString(toXorChars(""));
		TRANSLATION_GROUP = decipherString(toXorChars(""));
		rootNameMyCalendar = decipherString(toXorChars(""));
		serviceName = decipherString(toXorChars(""));
	}
}
