package com.welrelor.freedom.common;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.util.TextUtils;

import java.util.Date;

/**
 * Create RSS entries for the coming events of a user's calendars (the calendars named in the
 * properties as the task entries name theirs).
 */
public class RSSFeedDefinitionEventEntry extends RSSFeedDefinitionEntry {

	public void createEntries(UserKey userKey) throws Exception {
		long[] calendarIds = RSSFeedDefinitionTaskEntry.idsOf(getProperties());
		if (calendarIds.length == 0)
			return;
		CalendarEventDatumJSP[] events = CalendarSearcher.instance.getAllEvents(userKey, calendarIds, 1, 1);
		long now = System.currentTimeMillis();
		for (int i = 0; i < events.length; i++) {
			CalendarEventDatumJSP event = events[i];
			if (event.end_date < now)
				continue;
			SyndEntry rssEntry = new SyndEntryImpl();
			rssEntry.setTitle(TextUtils.nullToEmpty(event.title));
			rssEntry.setPublishedDate(new Date(event.start_date));
			SyndContent description = new SyndContentImpl();
			description.setValue(TextUtils.nullToEmpty(event.description));
			rssEntry.setDescription(description);
			addEntry(rssEntry);
		}
	}
}
