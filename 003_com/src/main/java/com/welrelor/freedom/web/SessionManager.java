/*
 * Tracks HTTP sessions through the inherited SessionTracker and offers three uses of
 * snapshotIterator: the sessions belonging to one user ID, the HttpSessionInfo stored in each
 * session, and a sweep that invalidates sessions idle past their maximum inactive interval. The
 * most recently constructed instance is kept in a static field that getInstance returns. Both
 * iterator views extend FlatteningIterator, and their transform returns null for a session that
 * doesn't match or whose attribute read throws.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.HttpSessionInfo;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.FlatteningIterator;
import com.welrelor.util.Log;
import com.welrelor.util.SessionTracker;

import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

public class SessionManager extends SessionTracker {
    /**
     * Set by each constructor call, so getInstance returns null until one exists and the latest
     * one after that.
     */
    private static SessionManager instance;
    private static String[] strings = {unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars(""))};
    // attribute read by sessionInfos()
    private static String infoAttribute = unmaskInfo(toInfoChars(""));
    public SessionManager() {
        instance = this;
    }
    public static SessionManager getInstance() {
        return instance;
    }
    
    // Sessions whose UserKey has the given user ID
    public Iterator userSessions(final long userID) {
        // Matching compares the session's UserKey.userID with this ID by plain equality.
        return new UserSessionIterator(snapshotIterator(), userID);
    }
    public Iterator sessionInfos() {
        return new FlatteningIterator(snapshotIterator()) {    
            @Override
            protected Object transform(Object o) {
                // Each session maps to its info attribute; a read that throws gives null, just as
                // a missing attribute does.
                HttpSession session = (HttpSession) o;
                HttpSessionInfo info = null;
                try {
                    info = (HttpSessionInfo) session.getAttribute(infoAttribute);
                } catch (Throwable err) {
                }
                return info; // may be null
            }
        };
    }
    
    /**
     * Filters sessions by the UserKey stored in a session attribute and returns the session object
     * itself on a match.
     */
    private static class UserSessionIterator extends FlatteningIterator {
        private long userID;
        private static String attributeName = unmaskKey(toKeyChars(""));
        private UserSessionIterator(Iterator iter, long userID) {
            super(iter);
            this.userID = userID;
        }
        @Override
        protected Object transform(Object o) {
            // o is an instance of HttpSession
            HttpSession session = (HttpSession) o;
            UserKey userKey = null;
            try {
                // Reading an attribute of an invalidated session throws IllegalStateException
                // under the servlet API, so such sessions count as non-matching.
                userKey = (UserKey) session.getAttribute(attributeName);
            } catch (Throwable err) {
                return null; // doesn't match
            }
            // A session with no UserKey attribute never matches.
            if(userKey != null && userKey.userID == userID) return o; // match
            else return null; // doesn't match
        }
        private static char[] toKeyChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) chars[0] ^= 0x70;
            return chars;
        }
        /**
         * Each character is XORed with one of five keys chosen by its index modulo five, and the
         * result is interned.
         */
        private static String unmaskKey(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0: key = 64; break;
                    case 1: key = 57; break;
                    case 2: key = 39; break;
                    case 3: key = 76; break;
                    default: key = 112; break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    }
    // Invalidate HttpSessions that are expired
    public void invalidateExpiredSessions() {
        long secs,diff,access;
        UserKey userKey;
        String username;
        boolean expired;
        HttpSession httpSession;
        
        // One snapshot and one "now" are used for every session in this sweep.
        Iterator iter = snapshotIterator();
        long now = System.currentTimeMillis();
        while(iter.hasNext()) {
            httpSession = (HttpSession) iter.next();
            secs = 1000L * httpSession.getMaxInactiveInterval(); // e.g. 1800 seconds = 30 minutes, compared in milliseconds
            try {
                access = httpSession.getLastAccessedTime();
            } catch(IllegalStateException err) {
                // HttpSession may have been already invalidated which means getLastAccessedTime would cause the exception
                continue;
            }
                diff = now - access;
            // Expiry needs idle time strictly above the limit: with 1800 s the limit is 1,800,000
            // ms, so a session idle for 1,800,000 ms stays and one idle for 1,800,001 ms is
            // invalidated.
            expired = (secs < diff);
            
            if(expired) {
                // Expired because too long inactive - attempt invalidation
                userKey = null;
                try {
                    // Read only for the log line; any failure leaves userKey null and the fallback
                    // name is logged.
                    userKey = (UserKey) httpSession.getAttribute(strings[2]);
                } catch(Throwable err) {
                }
                username = (userKey == null) ? strings[3]  : userKey.username;
                Log.logLevel(2, strings[0] + username + strings[4] + (new Date(access)) + "");
                // A session invalidated meanwhile is ignored, other failures are logged, and the
                // sweep goes on either way.
                try {
                    httpSession.invalidate();
                } catch(IllegalStateException err) {
                    // session already invalidated
                } catch(Throwable err) {
                    Log.logMessageAndError(0, strings[1], err);
                }
            }
        }
    }
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x72;
        return chars;
    }
    /**
     * Each character is XORed with one of five keys chosen by its index modulo five, and the
     * result is interned.
     */
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 108; break;
                case 1: key = 110; break;
                case 2: key = 38; break;
                case 3: key = 108; break;
                default: key = 114; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    private static char[] toInfoChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x42;
        return chars;
    }
    /**
     * Same scheme with its own five keys, used only for the info attribute name.
     */
    private static String unmaskInfo(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 65; break;
                case 1: key = 115; break;
                case 2: key = 101; break;
                case 3: key = 45; break;
                default: key = 66; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
