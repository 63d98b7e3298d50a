/*
 * Turns the tasks of the calendars named in the feed definition's properties into RSS entries.
 * createEntries gets the calendar ids from idsOf, fetches all their tasks in one call, and builds
 * one SyndEntry per task with title, published date, link, optional author and a shortened
 * description, passing each to addEntry. When the feed has several definition entries, each title
 * also starts with a shared prefix. lookupStrings must be filled at class load before either
 * method runs.
 */
package com.welrelor.freedom.common;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndPersonImpl;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.contactimport.UserDateFormat;
import com.welrelor.freedom.files.Messages;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.TextUtils;
import com.welrelor.versit.VAttendee;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;

/**
 * Create RSS entries for a user's tasks.
 */
public class RSSFeedDefinitionTaskEntry extends RSSFeedDefinitionEntry {

	/**
	 * Six strings built once at class load; index 0 and 1 build the title prefix, 2 goes to
	 * formatDate, 3 is the content type, 4 ends a truncated description and 5 is the property key
	 * prefix.
	 */
	private static String[] lookupStrings = new String[] {
			decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")) };

	/**
	 * Create RSS entries for the tasks of the configured resources for the
	 * given user.
	 * 
	 * @param userKey
	 *            the user
	 * @throws Exception
	 */
	public void createEntries(UserKey userKey) throws Exception {
		boolean hasMultipleDefinitionEntries = feedDefinition.hasMultipleDefinitionEntries();
		String titlePrefix = null;
		if (hasMultipleDefinitionEntries) {
			titlePrefix = "" + Messages.getMessage(userKey, lookupStrings[1]) + lookupStrings[0];
		}

		// No calendar ids means no tasks are fetched and no entries are added.
		long[] resourceIdArray = idsOf(getProperties());
		if (resourceIdArray.length > 0) {
			CalendarEventDatumJSP[] tasks = CalendarSearcher.instance.getAllTasks(userKey, resourceIdArray, 1, 1, 1);
			for (int i = 0; i < tasks.length; i++) {
				CalendarEventDatumJSP task = tasks[i];

				SyndEntry rssEntry = new SyndEntryImpl();

				// Reset per task so the due date appended below never builds up across tasks; when
				// titlePrefix is null it must become "", or the concatenation would put the text
				// "null" in the title.
				String entryTitlePrefix = titlePrefix;
				if (!hasMultipleDefinitionEntries) {
					entryTitlePrefix = "";
				}
				if (task.has_due_date) {
					// The due date comes from end_date, taken as milliseconds, and is closed with
					// ']'.
					entryTitlePrefix += "" + UserDateFormat.formatDate(userKey, new Date(task.end_date), lookupStrings[2]) + ']';
				}
				rssEntry.setTitle(entryTitlePrefix + TextUtils.nullToEmpty(task.title));
				rssEntry.setPublishedDate(new Date(task.lastModified));

				String link = CalendarServlet.buildEncryptedLink(task.calendarId, task.getId());
				rssEntry.setLink(link);

				VAttendee orgAttendee = task.getOrganizer();
				if (orgAttendee != null) {
					SyndPersonImpl author = new SyndPersonImpl();
					// Only the first parsed address gives the author's name and email; a parse
					// failure propagates out of createEntries.
					InternetAddress[] addresses = InternetAddress.parse(orgAttendee.getFullAddress());
					author.setName(addresses[0].getPersonal());
					author.setEmail(addresses[0].getAddress());
					List authorList = new ArrayList(1);
					authorList.add(author);
					rssEntry.setAuthors(authorList);
				}

				SyndContent description = new SyndContentImpl();
				description.setType(lookupStrings[3]);
				String desc = TextUtils.nullToEmpty(task.description);
				final int maxLength = 1024;
				// A 1500-character description keeps its first 1021 characters, followed by
				// lookupStrings[4].
				if (desc.length() > maxLength) {
					desc = desc.substring(0, maxLength - 3) + lookupStrings[4];
				}
				description.setValue(desc);

				rssEntry.setDescription(description);

				addEntry(rssEntry);
			}
		}
	}

	/** The ids (of calendars, or of the mail folders of a mail entry) that the properties name. */
	static long[] idsOf(Map properties) {
		List resourceIds = new ArrayList();

		// Find calendars in the properties
		for (Iterator iter = properties.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			// Keys must be Strings, or the cast above throws; any other keys are ignored.
			if (key.startsWith(lookupStrings[5])) {
				// Looks like one of ours
				long calendarId = Long.parseLong(key.substring(7));
				resourceIds.add(new Long(calendarId));
			}
		}

		// The id order follows the map's iteration order.
		return ArrayUtils.toLongArray(resourceIds);
	}

	// /BEGIN_XOR
	private static char[] toXorChars(String s) {
		// Returns the characters of s; a one-character string also has that character XORed with
		// '~'.
		char[] chars = s.toCharArray();
		int len = chars.length;
		if (len < 2)
			chars[len-1] ^= '~';
		return chars;
	}

	/**
	 * XORs each character in place with a key picked by its index mod 5 (52, 4, 87, 31, then '~')
	 * and returns the interned result.
	 */
	private static String decode(char[] buf) {
		int len = buf.length;
		for (int i = 0; i < len; i++) {
			switch(i % 5) {
				case 0:	buf[i] ^= 52; break;
				case 1:	buf[i] ^= 4; break;
				case 2:	buf[i] ^= 87; break;
				case 3:	buf[i] ^= 31; break;
				default:	buf[i] ^= '~'; break;
			}
		}
		return new String(buf).intern();
	}
	// \END_XOR
}
