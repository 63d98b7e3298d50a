/*
 * Extends SessionRegistry with two views over its sessionIterator. One passes on just the sessions
 * whose stored UserKey has a given user id, and the other maps each session to the HttpSessionInfo
 * stored in it. Both wrap the sessions in a FlatteningIterator whose transform reads one session
 * attribute and returns null when the session is invalid, lacks the attribute or holds another
 * type there. The most recently constructed registry is kept in a static field for lookup.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.HttpSessionInfo;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.FlatteningIterator;
import com.welrelor.util.SessionRegistry;

import java.util.Iterator;

import javax.servlet.http.HttpSession;

public class WebSessionRegistry extends SessionRegistry {
    /**
       Last created instance, for static access.
     */
    private static WebSessionRegistry instance;

    /**
     * Each construction replaces the static instance; getInstance returns null until one registry
     * has been built.
     */
    public WebSessionRegistry() {
        instance = this;
    }

    public static WebSessionRegistry getInstance() {
        return instance;
    }

    /**
     * Used only through userSessions; each instance holds the user id to match.
     */
    private class UserSessionFilter extends FlatteningIterator {

        private long userId;

        /**
           Passes on only the sessions of the given user.
         */
        private UserSessionFilter(Iterator varNames, long userId) {
            super(varNames);
            this.userId = userId;
        }

        /**
         * Returns the session itself when it belongs to userId, otherwise null.
         */
        protected Object transform(Object obj) {
            HttpSession session = (HttpSession) obj;
            UserKey key = null;
            // Any failure reading the attribute gives null, including a value that is not a
            // UserKey and so fails the cast.
            try {
                // HTTPSession.getAttribute throws IllegalStateException if invalid

                key = (UserKey)session.getAttribute(keyName);
            } catch (Throwable t) {
                // something went bad in container
                return null;
            }
            // Compares the numeric user id only; a session without a key never matches.
            boolean mine = key != null && key.userID == userId ;
            return mine ? obj : null;
        }
        /**
         * Name of the session attribute expected to hold the UserKey; it is built once, when the
         * class is initialised.
         */
        private static final String keyName =
            xorDecode(xorChars(""));

        /**
         * Prepares a stored string for decoding; single characters get an extra XOR.
         */
        private static char[] xorChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 'J';
            }
            return chars;
        }

        /**
         * Restores a string stored in scrambled form.
         */
        private static String xorDecode(char[] chars) {
            for (int i = 0, sz = chars.length; i < sz; i++) {
                int keyChar;
                // Five key values are used in turn by position, so index 5 reuses the key of index
                // 0.
                switch (i % 5) {
                    case 0:
                        keyChar = 31;
                        break;
                    case 1:
                        keyChar = 93;
                        break;
                    case 2:
                        keyChar = 7;
                        break;
                    case 3:
                        keyChar = 25;
                        break;
                    default:
                        keyChar = 74;
                        break;
                }
                chars[i] = (char)(chars[i] ^ keyChar);
            }
            String ret = new String(chars);
            return ret.intern();
        }
    }
        

    // ----------------------------------------
    // Iterator methods

    public Iterator userSessions(long userId) {
        // Wraps the base registry's sessionIterator with the filter for userId.
        return new UserSessionFilter(sessionIterator(), userId);
    }

    public Iterator allSessionInfos() {
        return new FlatteningIterator(sessionIterator()) {
            // Yields the HttpSessionInfo held under keyName, or null when reading it or casting it
            // fails.
            protected Object transform(Object obj) {
                HttpSession session = (HttpSession) obj;
                HttpSessionInfo ret = null;
                try {
                    // HTTPSession.getAttribute throws IllegalStateException if invalid

                    ret = (HttpSessionInfo)session.getAttribute(keyName);
                } catch (Throwable t) {
                    // something went bad in container
                }
                return ret;
            }
            // Attribute name under which each session is expected to store its HttpSessionInfo.
            private static final String keyName =
                xorDecode(xorChars(""));

            /**
             * Prepares a stored string for decoding; single characters get an extra XOR.
             */
            private static char[] xorChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= '<';
                }
                return chars;
            }

            /**
             * Restores a string stored in scrambled form.
             */
            private static String xorDecode(char[] chars) {
                for (int i = 0, sz = chars.length; i < sz; i++) {
                    int keyChar;
                    switch (i % 5) {
                        case 0:
                            keyChar = 52;
                            break;
                        case 1:
                            keyChar = 16;
                            break;
                        case 2:
                            keyChar = 66;
                            break;
                        case 3:
                            keyChar = 72;
                            break;
                        default:
                            keyChar = 60;
                            break;
                    }
                    chars[i] = (char)(chars[i] ^ keyChar);
                }
                String ret = new String(chars);
                return ret.intern();
            }
        };
    }

}
