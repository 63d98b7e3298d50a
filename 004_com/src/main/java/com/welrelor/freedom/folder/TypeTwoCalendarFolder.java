/*
 * A calendar folder of type 2, which lists the secondary kind only.
 */
package com.welrelor.freedom.folder;

public class TypeTwoCalendarFolder extends CalendarDataFolder
{

	TypeTwoCalendarFolder( RemoteDataFolder inDataFolder, String inSourceKey )
	{
		super( inDataFolder, inSourceKey );
	}
	
	protected int getFolderType()
	{
		return 2;
	}

}
