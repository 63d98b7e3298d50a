/*
 * Holds process-wide static references to the logger, file lookup, share tree builder, exporter,
 * server context, sequence source and config flags. Each is set and read through a plain setter
 * and getter, with no synchronization or null check, so a getter returns null until its setter has
 * run. The class also provides checks that throw once the current time passes a deadline held on
 * RequestFactory. It carries the shared singlePass flag that loops in other classes read to stop
 * after their first element.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.CodedException;
import com.welrelor.freedom.contactimport.DetailedException;
import com.welrelor.freedom.contactimport.TimeStamp;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.sequence.SequenceSource;

public class RuntimeContext {

    private static AbstractLogger logger;
    private static FileLookup handler;
    private static ShareTreeBuilder locator;
    private static Exporter dispatcher;
    private static ServerContext context;
    private static SequenceSource provider;
    private static ConfigFlags settings;
    /**
     * Read by loops in Messages, ServiceInterceptor, ServiceRegistry and SettingsListener, which
     * stop after one iteration when it is true. SettingsListener.applySettings writes it.
     */
    public static boolean singlePass;

    /**
     * Appended to the class name to form the exception message.
     */
    private static String expiredMessage = decodeChars( toXorChars( "" ) );

    public static
    void setHandler( FileLookup h ) {
        handler = h;
    }

    public static FileLookup getHandler() {
        return handler;
    }

    public static
    void setLogger( AbstractLogger l ) {
        logger = l;
    }

    public static AbstractLogger getLogger() {
        return logger;
    }

    public static
    void setLocator( ShareTreeBuilder l ) {
        locator = l;
    }

    public static ShareTreeBuilder getLocator() {
        return locator;
    }

    public static Exporter getDispatcher() {
        return dispatcher;
    }

    public static
    void setDispatcher( Exporter d ) {
        dispatcher = d;
    }


    public static ServerContext getContext() {
        return context;
    }

    public static
    void setContext( ServerContext sc ) {
        context = sc;
    }

    public static
    void setSettings( ConfigFlags c ) {
        settings = c;
    }

    public static ConfigFlags getSettings() {
        return settings;
    }

    public static SequenceSource getProvider() {
        return provider;
    }

    public static
    void setProvider( SequenceSource p ) {
        provider = p;
    }

    // Throws once the current time is past the configured deadline
    public static
    void checkExpired( String className ) {
        // The comparison is strict, so a time equal to the deadline still passes.
        long now = new TimeStamp().getAbsoluteTime();
        if ( now > RequestFactory.deadline ) {
            throw new CodedException( className + expiredMessage );
        }
    }

    /**
     * Throws only when the time is past both the given deadline and the global one, so the later
     * of the two decides. With a given deadline of 100, a global one of 200 and a time of 150,
     * nothing is thrown.
     */
    public static
    void checkExpiredAt( String className, long deadline ) {

        long now = new TimeStamp().getAbsoluteTime();
        if ( now > deadline && now > RequestFactory.deadline ) {
            throw new CodedException( className + expiredMessage );
        }
    }

    // the same check for a feature named by its code
    public static
    void checkFeature( int code, long deadline ) {
        long now = new TimeStamp().getAbsoluteTime();
        if ( now > deadline && now > RequestFactory.deadline ) {
            throw new DetailedException( code );
        }
    }

    /**
     * For positive i, throws DetailedException(i) once the global deadline is before now.
     * Otherwise it returns i shifted right by three without sign: 40 gives 5, and -8 gives
     * 536870911.
     */
    public static
    int shiftRight3( int i ) {
        if ( i > 0 ) {
            long now = new TimeStamp().getAbsoluteTime();

            if ( RequestFactory.deadline < now ) {
                throw new DetailedException( i );
            }
        }

        return i >>> 3;
    }

    /**
     * When the time is past both total and the global deadline and count is positive, this
     * delegates to shiftRight3, which then throws. Otherwise the cast binds before the division,
     * so total is first cut to int: total 100 with count 8 gives 12.
     */
    public static
    int computeRatio( int count, long total ) {
        long now = new TimeStamp().getAbsoluteTime();
        if ( now > total && now > RequestFactory.deadline && count > 0 ) {
            return shiftRight3( count );
        } else {
            return ( int ) total / count;
        }
    }

    private static char[] toXorChars( String src ) {
        char[] buf = src.toCharArray();
        if ( buf.length < 2 ) {
            buf[ 0 ] ^= 'w';
        }
        return buf;
    }

    /**
     * XORs each character in place with a key character that repeats every five positions, then
     * interns the result.
     */
    private static String decodeChars( char[] buf ) {
        for ( int i = 0, n = buf.length; n > i; i++ ) {
            buf[ i ] ^= ( char ) ( ( i % 5 == 0 ) ? '\023' : ( i % 5 == 1 ) ? '*'
            : ( i % 5 == 2 ) ? 'c' : ( i % 5 == 3 ) ? 'X'
            : 'w' );
        }
        return new String( buf ).intern();
    }
}
