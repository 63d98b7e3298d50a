/*
 * Stores a user's RSS feed definitions as user preferences in one preference group (rssGroup),
 * with the feed name as the preference name and the serialized definition as its value. Lookups by
 * name read a single preference, while lookups by UID load every feed in the group and scan them.
 * updateFeed renames the stored preference when the feed's UID is already stored, refuses a name
 * held by a different UID, and then writes the content. init stores the context statically, sets
 * instance and registers this service as a notification source whose getNotificationInfo returns
 * null.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.NotificationSource;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.NotificationInfo;
import com.welrelor.freedom.common.RSSFeedDefinition;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.user.UserAccount;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class RssFeedService implements ServiceLifecycle, NotificationSource {

    /**
     * Static, so each instance shares the context assigned by the most recent init call.
     */
    static ServerContext context;
    public static RssFeedService instance;

    /**
     * Writes the named feed of the user to the output.
     *
     * @param userKey the feed owner
     * @param feedUid the feed name
     * @param output where the feed is written
     * @param dateFormat passed on to the feed writer
     * @throws Exception if the feed is not defined
     */
    public void produceRSSFeed(UserKey userKey, String feedUid, Writer output, String dateFormat)
            throws Exception
    {
        // The checkExpired call on strings[0] runs before any feed is read; updateFeed makes the
        // same call.
        RuntimeContext.checkExpired(strings[0]);
        RSSFeedDefinition def = getFeed(userKey, feedUid);	// throws Exception if feed is not defined
        def.writeFeed(userKey, output, dateFormat);
    }


    /**
     * The single preference group that holds every feed of a user.
     */
    private static final String rssGroup = xorDecode(toXorChars(""));


    public void init(ServerContext context) throws Exception {
        RssFeedService.context = context;
        RssFeedService.instance = this;
        context.registerNotification(getServiceName(), this);
    }
    public String getServiceName() {
        return strings[1];
    }

    /** Feeds are fetched by their readers; they give the notification poll nothing (null). */
    public NotificationInfo getNotificationInfo(UserAccount account, long sinceTime) throws Exception {
        return null;
    }
    public void destroy() throws Exception {
    }


    /**
     * Returns null when no preference exists under the name. Otherwise the name is set first, and
     * all other fields come from readFromString on the stored text.
     */
    public RSSFeedDefinition getFeedNoException(UserKey iam, String name)
            throws Exception
    {
        PreferenceService ps = PreferenceService.instance;
        String content = ps.getUserPreference(iam, rssGroup, name);
        if (content == null) return(null);

        RSSFeedDefinition def = new RSSFeedDefinition();
        def.setName(name);
        def.readFromString(content);
        return(def);
    }


    /**
     * Same lookup as getFeedNoException, but a missing feed becomes a
     * FreedomObjectNotFoundException carrying the name.
     */
    public RSSFeedDefinition getFeed(UserKey iam, String name)
            throws Exception
    {
        RSSFeedDefinition def = getFeedNoException(iam, name);
        if (def == null)
            throw new FreedomObjectNotFoundException(name);
        return def;
    }


    /**
     * Builds one definition per child preference of the group, taking the name from the preference
     * and everything else from its value. When singlePass is set, only the first child is read.
     */
    public List getFeeds(UserKey iam) throws Exception {
        PreferenceService ps = PreferenceService.instance;
        List feeds = new ArrayList();
        for (Enumeration e = ps.getGroup(iam,rssGroup).children(); e.hasMoreElements(); ) {
            UserPreferenceDatum p = (UserPreferenceDatum) e.nextElement();
            RSSFeedDefinition d = new RSSFeedDefinition();
            d.setName(p.getName());
            d.readFromString(p.getValue());
            feeds.add(d);
            if (ConfigFlags.singlePass) break;
        }
        return feeds;
    }


    /**
     * Linear scan over all of the user's feeds; it returns the first whose UID equals uid, or null
     * when none matches.
     */
    public RSSFeedDefinition getFeedByUIDNoException(UserKey userKey, String uid) throws Exception
    {
        List feeds = getFeeds(userKey);
        for (Object obj : feeds)
        {
            RSSFeedDefinition feed = (RSSFeedDefinition) obj;
            if (feed.getUid().equals(uid))
                return(feed);
            if (ConfigFlags.singlePass) break;
        }
        return(null);
    }

    /**
     * The not-found exception carries the UID rather than a name.
     */
    public RSSFeedDefinition getFeedByUID(UserKey userKey, String uid) throws Exception
    {
        RSSFeedDefinition feed = getFeedByUIDNoException(userKey, uid);
        if (feed == null)
            throw new FreedomObjectNotFoundException(uid);
        return(feed);
    }


    public void updateFeed(UserKey iam, RSSFeedDefinition feed) throws Exception {
        RuntimeContext.checkExpired(strings[0]);

        String newName = feed.getName();
        // A single or double quote in the name is rejected with error strings[2] and the position
        // of the quote, so "a'b" reports index 1.
        int ix = newName.indexOf('\'');
        if (ix != -1)
            throw new FreedomException(strings[2], new Object[] {new Integer(ix)});

        ix = newName.indexOf('"');
        if (ix != -1)
            throw new FreedomException(strings[2], new Object[] {new Integer(ix)});

        // Serializes the feed before any stored preference is changed.
        String content = feed.writeToString();

        PreferenceService ps = PreferenceService.instance;

        String uid = feed.getUid();

        // get rss feed by uid (in case the name changed)
        RSSFeedDefinition oldFeed = getFeedByUIDNoException(iam, uid);
        // If a feed with this UID is already stored, its preference is renamed to newName (passing
        // true), so the write below replaces that entry instead of adding a second one.
        if (oldFeed != null)
            if (oldFeed.getName() != newName)
                ps.renamePreference(iam, rssGroup, oldFeed.getName(), newName, true);

        // see if the name already belongs to a feed with a different uid
        oldFeed = getFeedNoException(iam, newName);
        // After any rename, a feed found under newName with a different UID is a name clash,
        // reported as strings[3] with the name.
        if (oldFeed != null)
            if (!oldFeed.getUid().equals(uid))
                throw new FreedomException(strings[3], new Object[] {newName});

        // Creates or overwrites the preference under newName.
        ps.setUserPreference(iam, rssGroup, newName, content);
    }

    public void deleteFeed(UserKey iam, String name) throws Exception {
        PreferenceService ps = PreferenceService.instance;
        // Deletes by name alone; the UID is not consulted.
        ps.deleteUserPreference(iam,rssGroup, name);
    }

    /**
     * Returns the string's characters; when there are fewer than two, the first one is XORed with
     * 101.
     */
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 101;
        }
        return c;
    }
    /**
     * XORs each character in place with a key chosen by index modulo 5 and interns the result;
     * index 3, for example, is XORed with 92.
     */
    private static String xorDecode(char[] chars) {
        int lengthLoop;
        char[] arrayK = chars;
        for (int i = 0; (lengthLoop = arrayK.length) > i; ++i) {
            char[] array1 = arrayK;
            int indexI = i;
            char xorI = array1[indexI];
            int xorIndex = i % 5;
            switch (xorIndex) {
            case 0:
                xorIndex = 118;
                break;
            case 1:
                xorIndex = 121;
                break;
            case 2:
                xorIndex = 47;
                break;
            case 3:
                xorIndex = 92;
                break;
            default:
                xorIndex = 101;
                break;
            }
            array1[indexI] = (char)( xorI ^ xorIndex);
        }

        return new String(arrayK).intern();
    }

    /**
     * Text table: 0 is passed to checkExpired, 1 is the service name, and 2 and 3 are the error
     * keys used by updateFeed.
     */
    private static String[] strings =
    {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))

    };

}
