/*
 * Resolves translation keys to text in a given or the current language through one shared
 * LanguageManager, and formats parameterized messages with cached MessageFormat instances. All
 * state is static. initLanguages builds the manager, sets the current language and clears the
 * cache; before it runs, lookups fall back to the key or the supplied default without consulting
 * any bundle, and the default language is "en". Keys of the form $key$default follow a lookup
 * convention in which a miss yields the embedded default and is not logged.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.i18n.LanguageBundle;
import com.welrelor.i18n.LanguageManager;
import com.welrelor.i18n.ServletLanguageManager;
import com.welrelor.freedom.api.ServerBootstrap;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextUtil;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

/**
 * Utility class which provides translated messages from the configured
 * language bundles.
 */
public class Messages {

	/**
	 * Keyed by language plus the quote-escaped message text (see cacheKey), not by translation
	 * key, so translations with identical text share one format.
	 */
	private static Hashtable formatCache = new Hashtable();
	private static String currentLanguage;
	private static LanguageManager manager;
      
   public static String getUserLanguage (UserEntry entry) throws Exception {
		// Read through the UserPref service under the web section; a user with no stored
		// preference gets the current default language.
		String bundleName = (String)ServiceRegistry.getContext().invokeService ("UserPref", "getUserPreference", entry, "web", "i18nbundlecode");
		if (bundleName==null) {
			bundleName = getDefaultLanguage();
		}
		return bundleName;
	}
    
    public static Iterator getBundles() {
        ArrayList arr = new ArrayList();
        if (manager!=null) {
            // Only the entry values are collected; the list is empty before initLanguages has
            // created a manager.
            for (Iterator it = manager.iterateBundles(); it.hasNext();) {
            	Map.Entry key = (Map.Entry)it.next();
                arr.add(key.getValue());
            }
        }
        return arr.iterator();
    }

	public static String translate (String messageKey, Object params[]) {
		return translateInLanguage(currentLanguage, messageKey, params);
	}
    
    public static String translateInLanguage (String lang, String key, Object params[]) {
    	// Single quotes are doubled before parsing because MessageFormat treats a lone quote as
    	// the start of quoted literal text; for example "it's {0}" becomes "it''s {0}" and prints
    	// its apostrophe.
    	String message = TextUtil.replace(lookupKey(lang, key), "'", "''");
    	String access = cacheKey(lang, message);
    	MessageFormat format = (MessageFormat)formatCache.get(access);
    	if (format==null) {
    		try {
    			format = new MessageFormat(message);
    		}
    		catch (Throwable t) {
    			// An unparsable pattern is logged and the bare key becomes the pattern; that
    			// fallback is cached too, so the error is logged only once per language and text.
    			LeveledLogger.getInstance().log(6, "Invalid translation pattern for language "+lang+" of message '"+key+"' : '"+message+"'. Check especially {}");
    			format = new MessageFormat(key);
    		}
    		formatCache.put(access, format);
    	}
    	
    	FieldPosition fp = null;
    	StringBuffer buff = new StringBuffer();
    	String result;
    	try {
    		format.format(params, buff, fp);
    		result = buff.toString();
    	}
    	catch (Throwable t) {
    		result  = message;
    		String err = "Incorrect number of parameters in the translation of key '"+key+"' to language "+lang+" : '"+message+'\'';
    		LeveledLogger.getInstance().log(6, err);
    	}
    	return result;
	}

	private static String cacheKey(String lang, String messageKey) {
		// Example: language "en" and text "Hello {0}" give "en#*%Hello {0}".
		return lang+"#*%"+messageKey;
	}

    public static String translateWithDefault (String translationKey, String defaultValue) {
        return lookupOrDefault(currentLanguage, translationKey, defaultValue);
    }
    
	private static String lookupCurrent (String key) {
		return lookupString(currentLanguage, key);
	}

	public static String translate (String toTranslate) {
		return lookupKey (currentLanguage, toTranslate);
	}

	public static String lookupOrDefault (String language, String key, String defaultValue) {
		// On a miss, lookupString returns the composite "$key$default" unchanged, and its leading
		// '$' marks the miss. Example: key "title" with default "Home" misses as "$title$Home" and
		// yields "Home". A stored translation that itself starts with '$' is also replaced by the
		// default.
		String value = lookupString (language, "$"+key+'$'+defaultValue);
		if (value.charAt(0)=='$') value = defaultValue;
		return value;
	}

	private static String lookupInBundle (String language, String key, String defaultValue) {
		// Uses the same $key$default form, but asks the bundle's getPrefixed instead of getString
		// and reports a missing or empty value as null rather than echoing the key.
		String fullkey = '$'+key+'$'+defaultValue;
		if (manager!=null) {
			LanguageBundle bundle = (LanguageBundle)manager.getBundle(language);
			String value = getBundleValue (bundle, fullkey);
			if (value==null || value.length()==0) value = null;
			return value;
		}
		return null;
	}
    
	public static String lookupOrFallback (String language, String key, String fallback) {
		String value = lookupInBundle (language, key, fallback);
		if (value==null) value = fallback;
		return value;
	}

	private static String lookupString(String language, String key) {
		if (manager!=null) {
			ResourceBundle bundle = manager.getBundle (language);
			String string = getStringOrNull(bundle, key);
			// An empty translation counts as missing and the key itself is returned, so the result
			// is non-null. The key must be non-empty, because charAt(0) is read on a miss.
			if (string==null || string.length()==0) {
				if (key.charAt(0)!='$') { //don't log errors for undefined values w/ lookup convention
					String problem = "Translation for key '"+key+"' not found";
					if (bundle instanceof LanguageBundle) {
						LanguageBundle lb = (LanguageBundle)bundle;
						problem += " in language "+lb.getLanguageName();
					}
					LeveledLogger.getInstance().log(6, problem);
				}
				string = key;
			}
			return string;
		}
		else return key;
	}

    /**
     * Parses a locale string of the form language[_country[_variant]].
     * The variant is ignored.
     */
    public static Locale parseLocale (String cand) {
        // Examples: "fr" gives Locale("fr"), "pt_BR" gives Locale("pt","BR"), and "en_US_WIN"
        // gives Locale("en","US") with the third part dropped.
        int first = cand.indexOf ('_');
        if (first==-1) {
            //language only
            return new Locale (cand);
        }
        String p1 = cand.substring(0, first);
        String rest = cand.substring(first+1);
        int second = rest.indexOf ('_');
        if (second==-1) {
            //Language & country
            return new Locale (p1, rest);
        }
        String p2 = rest.substring (0, second);
        rest = rest.substring(second+1);
        return new Locale (p1, p2);
    }

	public static String lookupKey (String language, String key) {
		String value = lookupString (language, key);
		// For a $key$default key, everything up to the last '$' is stripped, so a miss on
		// "$title$Home" returns "Home"; a found translation with no '$' is returned whole.
		if (key.charAt(0)=='$') {
			value = value.substring(value.lastIndexOf('$')+1);
		}
		return value;
	}

	private static String getBundleValue (LanguageBundle bundle, String fullkey) {
		return bundle.getPrefixed(fullkey);
	}
        
	private static String getStringOrNull (ResourceBundle bundle, String fullkey) {
		String value;
		try {
			// ResourceBundle.getString throws MissingResourceException for an absent key, and that
			// is turned into null here.
			value = bundle.getString(fullkey);
		}
		catch (MissingResourceException ex) {
			value = null;
		}
		return value;
	}

    public static String getDefaultLanguage () {
        if (currentLanguage==null) return "en";
        return currentLanguage;
    }

	public static boolean hasLanguages() {
		return currentLanguage!=null;
	}

	static void initLanguages (ConfigProperties props, ServletContext fileContext) throws Exception {
        ConfigProperties subset = props.subset("International");
        String specs[][] = ServerBootstrap.getLanguages();
        // Each spec row is read as [code, display name]. Standard languages override any custom
        // name or file entry in the International section and load from
        // /WEB-INF/international/valnorel_<code>.txt.
        for (int i=0; i<specs.length; i++) {
            String lang = specs[i][0];
            Object value = subset.remove("Language."+lang+".name");
            if (value!=null) {
                LeveledLogger.getInstance().log(6, "Found custom definition for language "+lang+" - this is a standard language, the custom definition will be ignored");
            }
            subset.remove("Language."+lang+".file");
            subset.setProperty("Language."+lang+".name", specs[i][1]);
            subset.setProperty("Language."+lang+".webres","/WEB-INF/international/valnorel_"+lang+".txt");
        }

        // With no standard languages, the manager and current language keep their previous values,
        // but the cache is still cleared.
        if (specs.length>0) {
        	manager = new ServletLanguageManager (fileContext);
        	manager.loadLanguages(subset);
        	currentLanguage = manager.getDefaultLanguage();
        }
        // Cleared so that formats built for an earlier language set are not reused.
        formatCache.clear();
	}
}
