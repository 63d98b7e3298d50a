/*
 * A calendar folder entry that holds a description, edit permission flags, share settings, a
 * resource id and a display color. getColorCode assigns a color lazily from oldColors, using a
 * static counter that every instance shares. The icon path depends on the share settings, with
 * linked checked before shared. The display name is looked up in the message catalog under
 * TRANSLATION_GROUP, and the access flags map to description strings.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;

public class CalendarDatum extends Datum implements Shareable {

	/**
	 * These are assigned once in the static block below; TRANSLATION_GROUP is the scope that
	 * getDisplayName uses for catalog lookups.
	 */
	public static final String serviceName, TRANSLATION_GROUP, rootNameMyCalendar, rootNameGroup, shareGroup;

	static {
		rootNameMyCalendar = decrypt(enc(""));
		shareGroup = decrypt(enc(""));
		rootNameGroup = decrypt(enc(""));
		serviceName = decrypt(enc(""));
		TRANSLATION_GROUP = decrypt(enc(""));
	}

	/**
	 * The flags are the distinct powers of two 1, 2 and 4; getAccessTypes lists them in that
	 * order.
	 */
	public static final int ACCESS_READ = 1;
	public static final int ACCESS_POST = 2;
	public static final int ACCESS_DELETE = 4;

	/**
	 * getAccessTypes returns this same array itself, so every instance hands out one shared array.
	 */
	private static int[] accessTypes = { ACCESS_READ, ACCESS_POST, ACCESS_DELETE };

	public static final String[] oldColors = { decrypt(enc("")),
			decrypt(enc("")), decrypt(enc("")),
			decrypt(enc("")), decrypt(enc("")),
			decrypt(enc("")), decrypt(enc("")),
			decrypt(enc("")) };

	public String description = "";
	/**
	 * Transient, so it is skipped by Java serialization; the constructor sets it to null.
	 */
	public transient Datum[] calendars;
	public boolean canCreate = true;
	public boolean canDelete = true;
	public boolean canChange = true;
	private String colorCode;
	private ShareSettings shareSettings = new ShareSettings();
	public long idresource;

	/*
	 * the nextColorCodeForNewCalendar attribute assigns the color codes to the
	 * new calendar only Editing or setting the color code to calendar does not
	 * modify the state of the nextColorCodeForNewCalendar attribute The default
	 * value of nextColorCodeForNewCalendar attribute is 0.
	 */
	private static int nextColorCodeForNewCalendar = 0;

	private static String[] decodedStrings = new String[] {

			decrypt(enc("")), decrypt(enc("")),

			decrypt(enc("")), decrypt(enc("")),

			decrypt(enc("")), decrypt(enc("")),

			decrypt(enc("")) };

	public CalendarDatum(String name) {
		super(name);
		calendars = null;
	}

	/**
	 * This method returns the color of calendar. if colorCode is null for a new
	 * calendar. then old calendar color with index nextColorCodeForNewCalendar
	 * will be assigned to calendar
	 */
	public String getColorCode() {
		// The first call on an instance takes the next shared color, so calling setColorCode
		// beforehand keeps the counter unchanged. With 8 colors and the counter at 7, this call
		// takes oldColors[7] and leaves the counter at 8; the next new calendar sees 8 >= 8,
		// resets it to 0 and takes oldColors[0].
		if (colorCode == null) {

			if (nextColorCodeForNewCalendar >= oldColors.length) {

				nextColorCodeForNewCalendar = 0;
			}
			colorCode = oldColors[nextColorCodeForNewCalendar++];
		}
		return colorCode;
	}

	public void setColorCode(String colorCode) {

		this.colorCode = colorCode;
	}

	public boolean isFolder() {
		return true;
	}

	public boolean isShared() {
		return getShareSettings().isShared();
	}

	public boolean isLinked() {
		return getShareSettings().isLinked();
	}

	public String getIconResourcePath() {
		// Linked is tested first, so a calendar that is both linked and shared gets the linked
		// icon.
		if (isLinked()) {
			return decodedStrings[1];
		} else if (isShared()) {
			return decodedStrings[0];
		} else
			return decodedStrings[2];
	}

	public String getDisplayName(String locale) {
		String s = getName();
		return MessageCatalog.getScopedString(locale, TRANSLATION_GROUP, s);
	}

	public ShareSettings getShareSettings() {
		return shareSettings;
	}

	/**
	 * accessFlag must be exactly one flag; a combined value such as 3 matches no case and reaches
	 * the thrown Error.
	 */
	public String getAccessDescription(int accessFlag) {
		switch (accessFlag) {
		case ACCESS_READ:
			return decodedStrings[4];
		case ACCESS_POST:
			return decodedStrings[6];
		case ACCESS_DELETE:
			return decodedStrings[5];
		}
		throw new Error(decodedStrings[3]);
	}

	public int[] getAccessTypes() {
		return accessTypes;
	}

	public int getDatumLoaderType() {
		return 9;
	}

	/**
	 * A zero idresource means an ordinary calendar.
	 */
	public boolean isResourceCalendar() {
		return idresource != 0;
	}

	private static char[] enc(String s) {
		char[] e = s.toCharArray();
		if (e.length < 2)
			e[0] ^= 8;
		return e;
	}

	private static String decrypt(char[] e) {
		int j = e.length;
		for (int i = 0; i < j; i++)
			e[i] = (char) (e[i] ^ ((i % 5 == 0) ? 68 : (i % 5 == 1) ? 93
					: (i % 5 == 2) ? 14 : (i % 5 == 3) ? 35 : 8));
		return new String(e).intern();
	}

}
