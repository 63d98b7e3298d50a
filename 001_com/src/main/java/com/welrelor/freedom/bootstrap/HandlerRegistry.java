/*
 * Keeps a static table of notification providers keyed by type, and checks a path's host against a
 * static list of suffixes. isPathAllowed returns false when the list is empty. It returns true
 * when the path's host ends with none of the suffixes or, failing that, when the configured
 * database URL ends with none.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.AttachmentFactory;
import com.welrelor.freedom.api.NotificationProvider;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.support.VCardConverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HandlerRegistry {
    private static Map handlers;

    /**
     * Example: with the suffix list [".x"], host "a.x" ends with a suffix, so the database URL is
     * checked next and decides the result.
     */
    public static boolean isPathAllowed(final String pathname) {
        if (AttachmentFactory.attachments.size() == 0) {
            return false;
        }

        String hostName = VCardConverter.extractHost(pathname);
        boolean includeMatch = endsWithNone(hostName);

        if (!includeMatch) {
            hostName = DatabaseType.databaseUrl;
            includeMatch = endsWithNone(hostName);
        }

        return includeMatch;
    }

    /**
     * Returns false as soon as any suffix matches, and true when the list holds no match.
     */
    private static boolean endsWithNone(final String hostName) {
        final Iterator it = AttachmentFactory.attachments.iterator();

        while (it.hasNext()) {
            if (hostName.endsWith((String) it.next())) {
                return false;
            }
        }

        return true;
    }

    public static int handlerCount() {
        return handlers.size();
    }

    public static Iterator handlerValues() {
        return handlers.values().iterator();
    }

    public static NotificationProvider getHandler(final String type) {
        return (NotificationProvider) handlers.get(type);
    }

    /**
     * Replaces any handler already registered for the same type.
     */
    public static void registerHandler(final String type, final NotificationProvider handler) {
        handlers.put(type, handler);
    }

    static {
        HandlerRegistry.handlers = new HashMap();
    }
}
