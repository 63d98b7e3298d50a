package com.welrelor.freedom.common;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.query.MailMessage;
import com.welrelor.util.TextUtils;

import java.util.Date;
import java.util.Iterator;

/**
 * Create RSS entries for the messages of a user's mail folders (the folders named in the
 * properties as the task entries name their calendars).
 */
public class RSSFeedDefinitionMailEntry extends RSSFeedDefinitionEntry {

	/** the record type of a stored message */
	private static final int MESSAGE_TYPE = 7;

	public void createEntries(UserKey userKey) throws Exception {
		long[] folderIds = RSSFeedDefinitionTaskEntry.idsOf(getProperties());
		for (int f = 0; f < folderIds.length; f++) {
			Iterator messages = MailManager.instance.getExistingFolder(userKey, folderIds[f], 1).getChildrenOfType(MESSAGE_TYPE);
			while (messages.hasNext()) {
				MailMessage message = (MailMessage) messages.next();
				SyndEntry rssEntry = new SyndEntryImpl();
				rssEntry.setTitle(TextUtils.nullToEmpty(message.getSubject()));
				rssEntry.setAuthor(message.getFrom());
				rssEntry.setPublishedDate(new Date(message.getDate()));
				addEntry(rssEntry);
			}
		}
	}
}
