/*
 * Container node for calendars whose display name is localized under the "calendar" key, with its
 * own name passed as the default.
 */
package com.welrelor.freedom.model;

import com.welrelor.freedom.bootstrap.Messages;

public class CalendarFolder extends TreeNode
{
    public static final String CALENDAR_FOLDER_NAME = "calendar";

    public boolean isContainer()
    {
        return true;
    }

    public String resolveName(String userLanguage)
    {
        return Messages.lookupOrDefault(userLanguage, "calendar", getName2());
    }

	public String getIconPath()
	{
		return "ic/calendar_folder.gif";
	}

    public CalendarFolder(String nodeName) throws LocalizedException
	{
		super(nodeName);
    }


}
