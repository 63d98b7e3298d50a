/*
 * Calendar connection with id group 2, which sets only the end-included flag.
 */
package com.welrelor.freedom.element;

public class SecondaryEventFolder extends CalendarFolderConnection
{
	SecondaryEventFolder(final CalendarFolder calendarFolder, final String s) {
		super(calendarFolder, s);
	}
	
	@Override
	protected int getIdGroups() {
		return 2;
	}
}
