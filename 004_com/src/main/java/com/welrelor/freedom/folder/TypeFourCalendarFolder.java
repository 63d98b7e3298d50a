/*
 * A calendar folder of type 4, which lists both kinds of event.
 */
package com.welrelor.freedom.folder;

public class TypeFourCalendarFolder extends CalendarDataFolder
{

	TypeFourCalendarFolder( RemoteDataFolder inDataFolder, String inSourceKey )
	{
		super( inDataFolder, inSourceKey );
	}
	
	protected int getFolderType()
	{
		return 4;
	}

}
