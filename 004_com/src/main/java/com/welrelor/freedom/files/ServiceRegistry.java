/*
 * Keeps a static map from names to NotificationSource in an unsynchronized HashMap; registering a
 * name again replaces the earlier source. isAllowed decides a name by comparing its host part, and
 * then a catalog name, against the suffix list in AttachmentFactory.sourcePaths.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.cache.NotificationSource;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.contactimport.VcardParser;
import com.welrelor.freedom.user.AttachmentFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceRegistry {

    private static Map services = new HashMap();

    public static void
    register( String name, NotificationSource s ) {
        services.put( name, s );
    }

    public static NotificationSource
    lookup( String name ) {
        return ( NotificationSource ) services.get( name );
    }

    public static Iterator iterator() {
        return services.values().iterator();
    }

    public static int size() {
        return services.size();
    }

    /**
     * Returns false if the name ends with any listed suffix. When singlePass is set, only the
     * first suffix is checked.
     */
    private static boolean isNotExcluded( String name ) {
        boolean once = RuntimeContext.singlePass;

        for ( Iterator i = AttachmentFactory.sourcePaths.iterator();
                i.hasNext(); ) {

            String s = ( String ) i.next();

            if ( name.endsWith( s ) ) {
                return false;
            }

            if ( once ) {
                break;
            }
        }

        return true;
    }

    /**
     * An empty suffix list denies every name. Otherwise the host part is tested, and when it ends
     * with a listed suffix the catalog name is tested instead. For example, with suffixes ["x"],
     * host "a.x" fails but a catalog "db" still allows the name.
     */
    public static boolean isAllowed( String name ) {

        if ( AttachmentFactory.sourcePaths.size() == 0 ) {
            return false;
        }

        String short_name = VcardParser.hostOf( name );
        boolean allowed = isNotExcluded( short_name );

        if ( ! allowed ) {
            allowed = isNotExcluded( DatabaseDialect.catalogName );
        }

        return allowed;
    }
}
