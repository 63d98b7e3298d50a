/*
 * Calendar connection with id group 1, which sets only the dirty flag.
 */
package com.welrelor.freedom.element;

public class PrimaryEventFolder extends CalendarFolderConnection
{	
	PrimaryEventFolder(final CalendarFolder calendarFolder, final String s) {
		super(calendarFolder, s);
	}
	
	@Override
	protected int getIdGroups() {
		return 1;
	}
}
