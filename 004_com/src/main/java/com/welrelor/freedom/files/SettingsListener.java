/*
 * On each configuration update, reads one subset of the server's config store. When category 33 or
 * 34 is loggable and the matching boolean option is off, it writes a notice at level 33. It then
 * maps thirty named options onto numbered log categories through LogConfig.applyOption. Afterwards
 * it refreshes the static enabled flag on AbstractLogger and the logEnabled flag on the servlet's
 * interceptor, so that ServiceInterceptor picks up changes to level 2. validate accepts every
 * property set without checking it.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.util.LogConfig;
import com.welrelor.util.PropertySource;
import com.welrelor.util.AbstractLogger;

/**
  Applies the logging settings when the configuration is updated
*/

public class SettingsListener implements ConfigListener {

    // Encoded texts, decoded when the class is loaded
    private static String[] strings = {
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) ),
        decodeChars( toXorChars( "" ) )
    };

    public void validate( com.welrelor.util.TypedProperties ps )
            throws Exception {
    }

    public void propertiesUpdated()
            throws Exception {

        // All option names used below are read relative to this subset.
        PropertySource ps =
            RuntimeContext.getContext().getConfigStore()
            .subset( strings[ 1 ] );

        AbstractLogger log =
            RuntimeContext.getLogger();

        // The notice is written only when category 33 is loggable and the first option is false or
        // absent, since absence defaults to false.
        if ( log.isLoggable( 33 ) ) {
            if ( ! ps.getBooleanDefault( strings[ 0 ],
                                         false ) ) {

                log.logMessage( 33, strings[ 4 ] );
            }
        }

        // Same pattern for category 34 and the second option, also defaulting to false.
        if ( log.isLoggable( 34 ) ) {
            if ( ! ps.getBooleanDefault( strings[ 3 ],
                                         false ) ) {

                log.logMessage( 33, strings[ 2 ] );
            }
        }

        // Runs before the interceptor flag is refreshed, so that isLoggable(2) below reflects the
        // new settings.
        applySettings( ps, log );

        FreedomServlet servlet =
            FreedomServlet.getInstance();

        // This is the flag ServiceInterceptor.intercept reads before and after each call. It
        // requires FreedomServlet.getInstance to return an instance.
        servlet.interceptor.logEnabled =
            log.isLoggable( 2 );
    }

    /**
     * Each call passes the logger, the subset, one option name from the table and the numbered
     * category that option controls. The last two calls cover categories 33 and 34 with the same
     * two options checked in propertiesUpdated.
     */
    void applySettings( PropertySource ps,
                        AbstractLogger  log )
            throws Exception {

        boolean once = RuntimeContext.singlePass;

        LogConfig.applyOption( log, ps,
                               strings[ 29 ], 2 );
        LogConfig.applyOption( log, ps,
                               strings[ 18 ], 4 );
        LogConfig.applyOption( log, ps,
                               strings[ 5 ], 0 );
        LogConfig.applyOption( log, ps,
                               strings[ 25 ], 3 );
        LogConfig.applyOption( log, ps,
                               strings[ 17 ], 129 );
        LogConfig.applyOption( log, ps,
                               strings[ 8 ], 137 );
        LogConfig.applyOption( log, ps,
                               strings[ 31 ], 133 );
        LogConfig.applyOption( log, ps,
                               strings[ 22 ], 134 );
        LogConfig.applyOption( log, ps,
                               strings[ 28 ], 140 );
        LogConfig.applyOption( log, ps,
                               strings[ 26 ], 141 );
        LogConfig.applyOption( log, ps,
                               strings[ 24 ], 142 );
        LogConfig.applyOption( log, ps,
                               strings[ 14 ], 148 );
        LogConfig.applyOption( log, ps,
                               strings[ 11 ], 149 );
        LogConfig.applyOption( log, ps,
                               strings[ 7 ], 150 );
        LogConfig.applyOption( log, ps,
                               strings[ 23 ], 151 );
        LogConfig.applyOption( log, ps,
                               strings[ 10 ], 152 );
        LogConfig.applyOption( log, ps,
                               strings[ 21 ], 156 );
        LogConfig.applyOption( log, ps,
                               strings[ 6 ], 15 );
        LogConfig.applyOption( log, ps,
                               strings[ 16 ], 16 );
        LogConfig.applyOption( log, ps,
                               strings[ 27 ], 17 );
        LogConfig.applyOption( log, ps,
                               strings[ 15 ], 18 );
        LogConfig.applyOption( log, ps,
                               strings[ 12 ], 6 );
        LogConfig.applyOption( log, ps,
                               strings[ 20 ], 153 );
        LogConfig.applyOption( log, ps,
                               strings[ 9 ], 154 );
        LogConfig.applyOption( log, ps,
                               strings[ 32 ], 155 );
        LogConfig.applyOption( log, ps,
                               strings[ 19 ], 30 );
        LogConfig.applyOption( log, ps,
                               strings[ 13 ], 31 );
        LogConfig.applyOption( log, ps,
                               strings[ 30 ], 32 );
        LogConfig.applyOption( log, ps,
                               strings[ 0 ], 33 );
        LogConfig.applyOption( log, ps,
                               strings[ 3 ], 34 );

        // Caches in a static flag whether category 2 is loggable, read from the singleton logger
        // rather than from the logger passed in.
        AbstractLogger.enabled =
            AbstractLogger.getInstance().isLoggable( 2 );

        if ( AbstractLogger.level != 0 ) {
            RuntimeContext.singlePass = ! once;
        }
    }

    private static char[] toXorChars( String src ) {
        char[] buf = src.toCharArray();
        if ( buf.length < 2 ) {
            buf[ 0 ] ^= '\002';
        }
        return buf;
    }

    /**
     * XORs each character in place with a key character that repeats every five positions, then
     * interns the result.
     */
    private static String decodeChars( char[] buf ) {
        for ( int i = 0, n = buf.length; n > i; i++ ) {
            buf[ i ] ^= ( char ) ( ( i % 5 == 0 ) ? 'Z' : ( i % 5 == 1 ) ? '\001'
            : ( i % 5 == 2 ) ? '_' : ( i % 5 == 3 ) ? '+'
            : '\002' );
        }
        return new String( buf ).intern();
    }
}
