/*
 * Looks up localized message texts in resource bundles loaded through a servlet-backed loader, and
 * formats them with java.text.MessageFormat. initialize writes one group of bundle entries per
 * configured module pair into a property subset, builds the loader from it and records the
 * loader's default name as the locale tag. Until that has happened, every lookup returns the
 * requested name itself. The public lookups go through findMessage, which logs misses, falls back
 * to the name and applies an optional suffix. formatMessage keeps compiled formats in a shared
 * table that initialize clears, and a user's locale comes from a call on the server context,
 * falling back to the default tag.
 */
package com.welrelor.freedom.files;

import com.welrelor.bundle.PropertiesBundle;
import com.welrelor.bundle.ResourceBundleLoader;
import com.welrelor.bundle.ServletBundleLoader;
import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.PropertySource;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

public class Messages {

    /**
     * Set only by initialize, and only when at least one module pair exists. While null,
     * findMessage returns names unchanged and findMessageWithDefault returns null.
     */
    private static ResourceBundleLoader resourceManager;
    /**
     * Default bundle name taken from the loader. isLoaded reports whether it is non-null, and the
     * default-locale methods pass it on as their locale.
     */
    private static String localeTag;


    /**
     * Maps a key built from the locale, a separator and the pattern text to a compiled
     * MessageFormat. Hashtable synchronizes each get and put, but two threads can still both
     * compile the same pattern before either puts it.
     */
    private static Hashtable messageCache = new Hashtable();
    /**
     * Optional replacement text read in initialize. When non-null, findMessage replaces one fixed
     * token from the table with it in every result; it is null when the property is absent.
     */
    private static String suffix;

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
        decodeChars( toXorChars( "" ) )
    };

    /**
      Initializes the message bundles from the given properties and
      servlet context
    */

    static void initialize( PropertySource ps, ServletContext sc )
            throws Exception {

        // When the shared singlePass flag is set, the loop below handles only the first module
        // pair.
        boolean once = RuntimeContext.singlePass;
        // All bundle settings are read and rewritten inside this subset, which is then handed to
        // the loader.
        PropertySource sub = ps.subset( strings[ 14 ] );
        suffix = ps.getStringDefault( strings[ 19 ],
                                      ( String ) null );
        String[][] modules = ConfigFlags.getStringPairs();

        // For each pair, an earlier value under the per-module key is removed (and logged at level
        // 6 if one was there), a second per-module key is dropped, and then the pair's value and a
        // name built from the module key are stored. Two pairs therefore produce two such groups
        // of entries.
        for ( int i = 0; i < modules.length; i++ ) {
            String key = modules[ i ][ 0 ];
            if ( sub.remove( strings[ 17 ] +
                             key + strings[ 12 ] ) != null ) {
                AbstractLogger.getInstance()
                .logMessage( 6,
                             strings[ 18 ] +
                             key + strings[ 20 ] );
            }

            sub.remove( strings[ 17 ] +
                        key + strings[ 15 ] );
            sub.setProperty( strings[ 17 ] +
                             key + strings[ 12 ],
                             modules[ i ][ 1 ] );
            sub.setProperty( strings[ 17 ] +
                             key + strings[ 16 ],
                             strings[ 21 ] +
                             key + strings[ 13 ] );

            if ( once ) {
                break;
            }
        }

        // With no module pairs the loader and locale tag keep their previous values, which are
        // null on the first call.
        if ( modules.length > 0 ) {
            resourceManager = new ServletBundleLoader( sc );
            resourceManager.load( new TypedProperties( sub ) );
            localeTag = resourceManager.getDefaultName();
        }

        // Cleared after reloading so that cached formats built from the old bundles are not
        // reused.
        messageCache.clear();
    }

    public static boolean isLoaded() {
        return localeTag != null;
    }

    /**
     * Falls back to a fixed string from the table when no bundle has been loaded.
     */
    public static String getLocaleTag() {
        if ( localeTag == null ) {
            return strings[ 26 ];
        }

        return localeTag;
    }

    /**
     * Turns the MissingResourceException thrown by ResourceBundle.getString into null, so that
     * callers can treat a missing entry and an empty one the same way.
     */
    private static String lookupBundle( ResourceBundle bundle, String key ) {
        String val;

        try {
            val = bundle.getString( key );
        } catch ( MissingResourceException mre ) {
            val = null;
        }

        return val;
    }


    /**
     * Unlike lookupBundle, this goes through the PropertiesBundle's own lookup and catches no
     * exception.
     */
    private static String lookupResource( PropertiesBundle bundle,
                                          String key ) {
        return bundle.lookup( key );
    }

    public static String getMessage( UserKey key, String name )
            throws Exception {

        return getMessageForKey( getLocaleFor( key ), name );
    }

    public static String getFormattedMessage( UserKey key, String name,
            Object[] args )
            throws Exception {

        return formatMessage( getLocaleFor( key ), name, args );
    }

    /**
     * For names starting with '$', only the text after the last '$' of the result is kept. For
     * example, a miss on "$mail$subject" returns the name, which is then cut to "subject". The
     * name must be non-empty, since charAt(0) is read.
     */
    public static String getMessageForKey( String locale, String name ) {
        String message = findMessage( locale, name );

        if ( name.charAt( 0 ) == '$' ) {
            message = message.substring( message.lastIndexOf( '$' ) + 1 );
        }

        return message;
    }

    /**
     * Splits the tag at underscores. "en" gives Locale("en"), "en_US" gives Locale("en", "US"),
     * and "en_US_X" also gives Locale("en", "US").
     */
    public static Locale toLocale( String tag ) {

        int lp = tag.indexOf( '_' );

        if ( lp == -1 ) {
            return new Locale( tag );
        }

        String language = tag.substring( 0, lp );
        String nonLanguage = tag.substring( lp+1 );
        int lc = nonLanguage.indexOf( '_' );

        if ( lc == -1 ) {
            return new Locale( language, nonLanguage );
        }

        String country = nonLanguage.substring( 0, lc );
        String variant = nonLanguage.substring( lc+1 );

        return new Locale( language, country );
    }

    /**
     * With no loader the name comes back unchanged and no suffix is applied. On a null or empty
     * entry the name is used instead. The miss is logged at level 6 only for names not starting
     * with '$', and the bundle name is added when the bundle is a PropertiesBundle.
     */
    private static String findMessage( String locale, String name ) {
        String message;

        if ( resourceManager != null ) {
            ResourceBundle bundle =
                resourceManager.getBundle( locale );

            message = lookupBundle( bundle, name );

            if ( message == null || message.length() == 0 ) {

                if ( name.charAt( 0 ) != '$' ) {
                    String err = strings[ 1 ] +
                        name + strings[ 3 ];

                    if ( bundle instanceof PropertiesBundle ) {
                        PropertiesBundle p = ( PropertiesBundle ) bundle;
                        err += strings[ 0 ] + p.getName();
                    }

                    AbstractLogger.getInstance().logMessage( 6, err );
                }

                message = name;
            }

            // Applied to fallback names as well as to values found in the bundle.
            if ( suffix != null ) {
                message = TextUtils.replace( message, strings[ 2 ], suffix );
            }

            return message;
        } else {
            return name;
        }
    }

    /**
     * Returns name when the "$section$name" entry is missing or empty, without logging anything.
     */
    public static String getMessageWithDefault( String locale, String section,
            String name ) {
        String message = findMessageWithDefault( locale, section, name );

        if ( message == null ) {
            message = name;
        }

        return message;
    }

    private static String
    findMessageWithDefault( String locale, String section, String name ) {

        // For example, section "mail" and name "subject" give the key "$mail$subject".
        String sectionName = '$' + section + '$' + name;

        if ( resourceManager != null ) {
            // The cast requires the loader to return a PropertiesBundle for this locale; any other
            // bundle type raises ClassCastException.
            PropertiesBundle bundle = (PropertiesBundle) resourceManager.getBundle( locale );
            String message = lookupResource( bundle, sectionName );

            if ( message == null || message.length() == 0 ) {
                message = null;
            }

            return message;
        } else {
            return null;
        }
    }


    /**
     * Looks up "section$sectionName". A result starting with '$' is replaced by sectionName; this
     * includes the key itself returned on a miss when section starts with '$'.
     */
    public static String
    getMessageSection( String locale, String section, String sectionName ) {

        String wrapped = section + '$' + sectionName;
        String message = findMessage( locale, wrapped );

        if ( message.charAt( 0 ) == '$' ) {
            return sectionName;
        }

        return message;
    }

    /**
     * localeTag is null before initialize, but with no loader findMessage ignores the locale
     * anyway.
     */
    public static String getDefaultMessage( String name ) {
        return getMessageForKey( localeTag, name );
    }

    private static String findDefaultMessage( String name ) {
        return findMessage( localeTag, name );
    }

    public static String getScopedMessage( String sectionName, String name ) {
        return getMessageSection( localeTag, sectionName, name );
    }

    /**
     * For example, locale "de" and pattern "Hi {0}" give "de", then a separator from the table,
     * then "Hi {0}".
     */
    private static String
    buildCacheKey( String locale, String name ) {

        StringBuffer buf = new StringBuffer();
        buf.append( locale );
        buf.append( strings[ 27 ] );
        buf.append( name );
        return buf.toString();
    }

    public static String
    formatMessage( String locale, String name, Object[] values ) {

        String messageFormat = getMessageForKey( locale, name );
        messageFormat = TextUtils.replace( messageFormat, "", strings[ 5 ] );
        // The key uses the resolved pattern rather than the name, so two names with identical text
        // in one locale share one cached format.
        String cacheKey = buildCacheKey( locale, messageFormat );
        MessageFormat mf = ( MessageFormat ) messageCache.get( cacheKey );

        // An invalid pattern is logged and replaced by a format built from the name. That fallback
        // is cached under the same key, so the error is logged only once per key.
        if ( mf == null ) {
            try {
                mf = new MessageFormat( messageFormat );
            } catch ( Throwable t ) {
                String err = strings[ 9 ]
                             + locale + strings[ 4 ]
                             + name + strings[ 8 ]
                             + messageFormat + strings[ 6 ];
                AbstractLogger.getInstance().logMessage( 6, err );
                mf = new MessageFormat( name );
            }

            messageCache.put( cacheKey, mf );
        }

        String result = null;
        StringBuffer buf = new StringBuffer();

        // If formatting throws, for example on an argument the pattern cannot format, the raw
        // pattern is returned and the failure is logged at level 6.
        try {
            mf.format( values, buf, null );
            result = buf.toString();
        } catch ( Throwable t ) {
            result = messageFormat;
            String err = strings[ 10 ]
                         + name + strings[ 7 ]
                         + locale + strings[ 11 ]
                         + messageFormat + '\'';

            AbstractLogger.getInstance().logMessage( 6, err );
        }

        return result;
    }

    public static String
    formatDefaultMessage( String name, Object[] values ) {

        return formatMessage( localeTag, name, values );

    }

    /**
     * Collects the value of each entry the loader iterates (only the first when singlePass is set)
     * into a new list. The caller iterates that copy, which is empty when no loader exists.
     */
    public static Iterator getAllMessages() {

        boolean once = RuntimeContext.singlePass;
        ArrayList alist = new ArrayList();

        if ( resourceManager != null ) {

            for ( Iterator it = resourceManager.iterateBundles(); it.hasNext(); ) {
                Map.Entry entry = ( Map.Entry ) it.next();
                alist.add( entry.getValue() );

                if ( once ) {
                    break;
                }
            }
        }

        return alist.iterator();
    }

    /**
     * Resolves the id through the server config to a user key and returns that user's locale tag,
     * not a message text.
     */
    public static String getMessageByCode( long code )
            throws Exception {

        UserKey key = RuntimeContext.getContext()
                     .getServerConfig().getById( code ).getUserKey();

        return getLocaleFor( key );
    }


    /**
     * A null key gives the default tag. Otherwise the tag comes from invoke6 on the server context
     * with arguments from the table, and a null answer also falls back to the default tag.
     */
    public static
    String getLocaleFor( UserKey userKey )
    throws Exception {

        if ( userKey == null ) {
            return getLocaleTag();
        }

        String l = ( String ) RuntimeContext.getContext()
                   .invoke6( strings[ 24 ],
                             strings[ 23 ],
                             userKey,
                             strings[ 25 ],
                             strings[ 22 ] );

        if ( l == null ) {
            l = getLocaleTag();
        }

        return l;
    }

    private static char[] toXorChars( String src ) {
        char[] buf = src.toCharArray();
        if ( buf.length < 2 ) {
            buf[ 0 ] ^= '/';
        }
        return buf;
    }

    /**
     * XORs each character in place with a key character that repeats every five positions, then
     * interns the result so that equal texts share one String instance.
     */
    private static String decodeChars( char[] buf ) {
        for ( int i = 0, n = buf.length; n > i; i++ ) {
            buf[ i ] ^= ( char ) ( ( i % 5 == 0 ) ? '`' : ( i % 5 == 1 ) ? 'a'
            : ( i % 5 == 2 ) ? 'p' : ( i % 5 == 3 ) ? '1'
            : '/' );
        }
        return new String( buf ).intern();
    }
}
