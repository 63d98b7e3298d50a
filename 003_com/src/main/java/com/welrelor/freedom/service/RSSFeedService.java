/*
 * Stores each user's RSS feed definitions as user preferences in one fixed preference group. Each
 * feed is keyed by its name and serialized to a string. A name lookup reads one preference. A uid
 * lookup parses every feed in the group and scans them. updateFeed rejects quotes in the name,
 * renames an existing entry with the same uid, refuses a name held by another uid, and then
 * writes. init must run first, because it sets the static instance and registers the handler.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.RSSFeedDefinition;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.context2.RuntimeState;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class RSSFeedService implements Service {

	/**
	 * Static but assigned through this in init, so every instance sees the context passed to the
	 * most recent init call.
	 */
	static ServerContext services;

	/**
	 * Set by init and null until init has run.
	 */
	public static RSSFeedService instance;

	private static String[] strings = {
			(xorDecode(xorEncode(""))),
			(xorDecode(xorEncode(""))),
			(xorDecode(xorEncode(""))),
			(xorDecode(xorEncode(""))),
	};

	public void init(ServerContext services) throws Exception {
		this.services = services;
		instance = this;
		services.registerHandler(getServiceName(), this);
	}

	public String getServiceName() {
		return strings[3];
	}

	public void destroy() throws Exception {

	}

	/**
	 * Preference group that holds all of a user's feeds, one preference per feed keyed by feed
	 * name.
	 */
	private static final String preferenceKey = (xorDecode(xorEncode("")));

	/**
	 * Writes the specified feed into the specified stream.
	 */
	public void produceRSSFeed(UserKey key, String feedName, Writer to, String encoder) throws Exception {
		// Expiry check runs before any lookup; only produceRSSFeed and updateFeed perform it.
		RuntimeState.checkExpiry((strings[0]));
		RSSFeedDefinition feed = getFeed(key, feedName);
		feed.writeFeed(key, to, encoder);
	}


	/**
	 * Turns the null from getFeedNoException into FreedomObjectNotFoundException carrying the
	 * requested name.
	 */
	public RSSFeedDefinition getFeed(UserKey key, String name) throws Exception {
		RSSFeedDefinition feed = getFeedNoException(key, name);
		if (feed == null) {
			throw new FreedomObjectNotFoundException(name);
		}
		return feed;
	}

	/**
	 * Returns null when no preference exists under this name. Otherwise it rebuilds the definition
	 * from the stored string, taking the name from the key and not from the content.
	 */
	public RSSFeedDefinition getFeedNoException(UserKey key, String name) throws Exception {
		String content = UserPreferenceService.instance.getUserPreference(key, preferenceKey, name);
		if (content == null) {
			return null;
		}
		RSSFeedDefinition feed = new RSSFeedDefinition();
		feed.setName(name);
		feed.readFromString(content);
		return feed;
	}

	/**
	 * Builds one definition per child of the preference group, in enumeration order, parsing each
	 * stored value.
	 */
	public List getFeeds(UserKey key) throws Exception {
		List result = new ArrayList();
		UserPreferenceGroupDatum group = UserPreferenceService.instance.getGroup(key, preferenceKey);
		// iterate through children of the group
		Enumeration en = group.children();
		while (en.hasMoreElements()) {
			UserPreferenceDatum child = (UserPreferenceDatum) en.nextElement();
			RSSFeedDefinition feed = new RSSFeedDefinition();
			feed.setName(child.getName());
			feed.readFromString(child.getValue());
			result.add(feed);
			// A nonzero MailService.flag stops the loop right after the first feed has been added.
			if (MailService.flag != 0) {
				break;
			}
		}
		return result;
	}

	public RSSFeedDefinition getFeedByUID(UserKey key, String uid) throws Exception {
		RSSFeedDefinition feed = getFeedByUIDNoException(key, uid);
		if (feed == null) {
			throw new FreedomObjectNotFoundException(uid);
		}
		return feed;
	}

	/**
	 * Linear scan over the feeds that getFeeds parses; returns the first one whose uid equals the
	 * given uid, or null. Every stored feed needs a non-null uid, or equals throws.
	 */
	public RSSFeedDefinition getFeedByUIDNoException(UserKey key, String uid) throws Exception {
		List feeds = getFeeds(key);
		Iterator i = feeds.iterator();
		while (i.hasNext()) {
			RSSFeedDefinition feed = (RSSFeedDefinition) i.next();
			if (feed.getUid().equals(uid)) {
				return feed;
			}
			if (MailService.flag != 0) {
				break;
			}
		}
		return null;
	}

	public void updateFeed(UserKey key, RSSFeedDefinition feedDef) throws Exception {
		RuntimeState.checkExpiry((strings[0]));
		String name = feedDef.getName();
		// A single or double quote in the name is rejected, and the exception carries the quote's
		// index; for "abc'd" that index is 3.
		int invalidCharAt = name.indexOf('\'');
		if (invalidCharAt != -1) {
			throw new FreedomException((strings[1]), new Object[]{
					new Integer(invalidCharAt
					)});
		}
		invalidCharAt = name.indexOf('\"');
		if (invalidCharAt != -1) {
			throw new FreedomException((strings[1]), new Object[]{
					new Integer(invalidCharAt
					)});
		}
		String content = feedDef.writeToString();
		String uid = feedDef.getUid();
		// first, see if there is an item with the same uid as this - if its name differs, rename it
		RSSFeedDefinition oldFeed = getFeedByUIDNoException(key, uid);
		if (oldFeed != null) {
			if (oldFeed.getName() != name) {
				// we're renaming the feed
				UserPreferenceService.instance.renamePreference(key, preferenceKey, oldFeed.getName(), name, true);
			}
		}
		// an item with the new name but a different uid is an error
		RSSFeedDefinition newFeed = getFeedNoException(key, name);
		if (newFeed != null) {
			if (!newFeed.getUid().equals(uid)) {
				throw new FreedomException((strings[2]), new Object[]{
						name
				});
			}
		}
		// The write comes last, so any rename above has already moved the old entry and this call
		// stores the new content under the new name.
		UserPreferenceService.instance.setUserPreference(key, preferenceKey, name, content);
	}


	/**
	 * Deletes by name directly without loading the feed first.
	 */
	public void deleteFeed(UserKey key, String name) throws Exception {
		UserPreferenceService.instance.deleteUserPreference(key, preferenceKey, name);
	}

	/**
	 * Inputs shorter than two characters get their first char XORed with a fixed value; longer
	 * inputs are returned unchanged.
	 */
	private static char[] xorEncode(String plaintext) {
		char[] dat = plaintext.toCharArray();
		if (dat.length < 2)
			dat[0] ^= (char) 26;
		return dat;
	}

	/**
	 * XORs each char in place with one of five key chars chosen by index mod 5, so applying it
	 * twice restores the input. The result is interned.
	 */
	private static String xorDecode(char[] cypher) {
		int l = cypher.length;
		for (int i = 0; i < l; i++)
			cypher[i] ^= (i % 5 == 0 ? ']' : (i % 5 == 1 ? 'Z' : (i % 5 == 2 ? (char) 11
					: (i % 5 == 3 ? 'r' : (char) 26))));
		return new String(cypher).intern();
	}

}
