/*
 * A calendar folder of type 1, which lists the primary kind only.
 */
package com.welrelor.freedom.folder;

public class TypeOneCalendarFolder extends CalendarDataFolder
{
	TypeOneCalendarFolder( RemoteDataFolder inDataFolder, String inSourceKey )
	{
		super( inDataFolder, inSourceKey );
	}

	protected int getFolderType()
	{
		return 1;
	}
}
