/*
 * A calendar folder whose connections are PrimaryEventFolder instances and whose mobile URI
 * carries its own suffix; id fetching and the day-window check come from CalendarFolder.
 */
package com.welrelor.freedom.element;

import com.calmezo.io.datastore.DataFolder;

class ContactFolder extends CalendarFolder implements DataFolder
{
	public ContactFolder(String folderName, long[][] idGroups, FreedomDataStore store)
	{
		super(folderName, idGroups, store);
	}
	
	@Override
	protected FolderConnection openConnection(String url)
	{
		// Creates a new connection on each call; BaseFolder then registers it.
		return new PrimaryEventFolder(this, url);
	}
	
	@Override
	protected String getSuffix()
	{
		return suffix;
	}
	
	private static String decode(char[] raw)
	{
		for (int i = 0, c = raw.length; i < c; i++)
			raw[i] ^= "\021,a\001D".charAt(i % 5);
		return new String(raw).intern();
	}
	
	private static char[] toChars(String raw)
	{
		char[] data = raw.toCharArray();
		if (data.length < 2)
			data[0] ^= 68;
		return data;
	}
	
	private static final String suffix = decode(toChars(""));
}
