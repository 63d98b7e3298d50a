/*
 * Calendar connection with id group 4, which sets both the dirty and end-included flags.
 */
package com.welrelor.freedom.element;

public class AllEventFolder extends CalendarFolderConnection
{
	AllEventFolder(final CalendarFolder calendarFolder, final String s) {
		super(calendarFolder, s);
	}
	
	@Override
	protected int getIdGroups() {
		return 4;
	}
}
