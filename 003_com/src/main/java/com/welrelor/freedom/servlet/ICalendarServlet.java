/*
 * Serves a user's calendar in iCalendar form as a subclass of ResourceServlet. checkAccess and
 * serve both drop a fixed suffix from the item name, look for a share of that name, and fall back
 * to a calendar of that name when no share exists. serve refuses to run while
 * VirusScanService.enabled is false, picks an access level from who is asking, and publishes into
 * a buffer with an optional thread-local caching flag set only for the publish call. Both serve
 * and ResourceServlet.doGet read the shared static ResourceServlet.opaqueCounter, and serve writes
 * it back.
 */
package com.welrelor.freedom.servlet;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.DetailedException;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.ShareService;
import com.welrelor.freedom.service.VirusScanService;
import com.welrelor.freedom.share.AbstractShare;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.ThreadLocalMap;

import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ICalendarServlet.java
 * <p/>
 * ICalendarServlet is a servlet that allows Freedom users to access their
 * shared calendars in iCalendar form via an HTTP GET.
 * <p/>
 */
public class ICalendarServlet extends ResourceServlet {
    /**
     * Built once at class load from xorChars and decodeString; entries are used only by index in
     * the methods below.
     */
    private static String[] strings = {
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))
    };

    /**
     * @see ResourceServlet#getPathPrefix()
     */
    @Override
    protected String getPathPrefix() {
        return strings[8];
    }

    /**
     * Asks the share service for the owner's share named itemUrl, passing two fixed table entries.
     * When no share exists, a FreedomObjectNotFoundException comes back, and both callers take
     * that as the sign to fall back to a calendar of the same name.
     */
    private AbstractShare getShare(UserAccount shareOwner, String itemUrl) throws Exception {
        return ShareService.instance.getShare(shareOwner, itemUrl, strings[7], strings[6]);
    }

    /**
     * @see ResourceServlet#checkAccess(UserAccount, String, UserAccount, String)
     */
    @Override
    protected int checkAccess(UserAccount shareOwner, String itemUrl, UserAccount requester,
                              String password) throws Exception {
        AbstractShare share = null;

        // The suffix is removed before lookup, so a name with or without it finds the same share
        // or calendar.
        itemUrl = stripExtension(itemUrl);

        try {
            share = getShare(shareOwner, itemUrl);
        } catch (FreedomObjectNotFoundException fonfe) {
            // The returned calendar is not used. The call is there so that, when no calendar of
            // that name exists either, the service's exception leaves checkAccess instead of a
            // plain denial.
            CalendarService.instance.
                    getCalendarByName(shareOwner.getUserKey(), itemUrl);

            // With no share, only the owner may read the calendar; anonymous callers (requester
            // null) and other users get RESULT_DENIED, which doGet answers with 401.
            if (requester != null &&
                    requester.equals(shareOwner)) { // Can always read own private!
                return ResourceServlet.RESULT_ALLOWED;
            }

            return ResourceServlet.RESULT_DENIED;
        }

        // When a share exists, its own isAllowed decides, given the requester (null when
        // anonymous) and the password from the request.
        if (share.isAllowed(requester, password)) {
            return ResourceServlet.RESULT_ALLOWED;
        }

        return ResourceServlet.RESULT_DENIED;
    }

    /**
     * @see ResourceServlet#serve(HttpServletRequest, HttpServletResponse, UserAccount, String, String, UserAccount)
     */
    @Override
    protected void serve(HttpServletRequest req, HttpServletResponse res, UserAccount shareOwner, String itemUrl,
                         String extraPath, UserAccount requester) throws Exception {
        // Works on a local copy of the shared counter; it is written back at the end only when
        // TNode.enabled is true.
        int counter = ResourceServlet.opaqueCounter;
        UserKey owner = shareOwner.getUserKey();
        /*
         * Check to see if there is any point in serving this.
         */
        if (!VirusScanService.enabled) {
            // Thrown before anything is written to the response, so doGet's catch decides the
            // error status.
            throw new DetailedException(strings[2]);
        }

        // Holds the share id when a share exists, otherwise the calendar's own id; exactly one id
        // is published through toCache.
        long physCalId;
        itemUrl = stripExtension(itemUrl);

        try {
            physCalId = getShare(shareOwner, itemUrl).getShareId();
        } catch (FreedomObjectNotFoundException fonfe) {
            physCalId = CalendarService.instance.getCalendarByName(shareOwner.getUserKey(), itemUrl).getId();
        }

        res.setCharacterEncoding(strings[1]);
        // set mime type to calendar
        res.setContentType(strings[3]);
        Writer out = res.getWriter();
        // Publishing goes into this buffer first, so a failure while publishing leaves the
        // response body empty and doGet can still send an error.
        StringWriter buf = new StringWriter();

        // Check if we throw back public and private or just public.

        int accessPermissions;

        // With counter at zero the blocks resolve like this: an anonymous requester gets level 2,
        // the owner gets 0, and another user gets 1 if showOtherPrivate is true for that user,
        // otherwise 2. The level is passed unchanged to publishICalendarStream.
        resolved:
        {
            if (requester == null) {
                accessPermissions = 2;
                if (counter == 0) {
                    break resolved;
                }
            }

            if (requester.equals(shareOwner)) {
                accessPermissions = 0;
                if (counter == 0) {
                    break resolved;
                }
            }

            if (CalendarService.instance.showOtherPrivate(requester.getUserKey())) {
                accessPermissions = 1;
                if (counter != 0) {
                    accessPermissions = 2;
                }
            } else {
                accessPermissions = 2;
            }
        }

        // create caching request scope for performance improvement
        boolean toUse = RuntimeState.getService().getTypedProperties().getBoolean(strings[0], true);
        // The caching flag comes from the typed property named strings[0] and defaults to true
        // when it is not set.
        long[] toCache = {physCalId};

        // The flag is put into ThreadLocalMap only for the publish call; the finally block removes
        // it even when publishing throws, so it does not stay on this thread for later work.
        if (toUse) {
            ThreadLocalMap.putValue(strings[4],
                    Boolean.TRUE);
        }

        try {
            CalendarService.instance.
                    publishICalendarStream(owner, toCache, buf, accessPermissions);
        } finally {
            if (toUse) {
                // removes caching request scope
                ThreadLocalMap.discard(strings[4]);
            }
        }

        // Restarts services before copying the buffer out, so the body is written only after
        // publishing and the restart have both succeeded.
        RuntimeState.getService().restartServices();
        out.write(buf.toString());
        // Only when TNode.enabled is true is the incremented local copy stored back into the
        // shared static counter.
        if (TNode.enabled) {
            counter++;
            ResourceServlet.opaqueCounter = counter;
        }
    }

    /**
     * Strip off the file extension
     */
    private String stripExtension(String name) {
        // Removes exactly four characters when the name ends with strings[5]; a 10-character name
        // that matches becomes its first 6 characters, and any other name is returned unchanged.
        if (name.endsWith(strings[5])) {
            return name.substring(0, name.length() - 4);
        } else {
            return name;
        }
    }

    /**
     * Changes only a one-character input, XORing its char with 'b'; longer inputs pass through
     * unchanged.
     */
    private static char[] xorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) ('b' ^ chars[0]);
        }

        return chars;
    }

    /**
     * XORs each char with a key chosen by position mod 5, cycling 127, 75, 81, 46, 98; index 6
     * gives 6 % 5 = 1 and key 75. The result is interned.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 98;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return (new String(chars)).intern();
    }
}
