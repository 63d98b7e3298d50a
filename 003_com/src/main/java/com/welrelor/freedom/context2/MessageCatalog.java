/*
 * Static message catalog. `initialize` writes the name/value pairs from `NewUserSetup` into a
 * properties section and, when there is at least one pair, builds the bundle manager from that
 * section. Every lookup goes through `lookupMessage`. It falls back to the key itself when a
 * bundle has no text, logs the miss for keys not starting with '$', and substitutes `keyPrefix`
 * for a fixed token. `formatMessage` caches a `MessageFormat` per locale and pattern. Until
 * bundles are loaded, lookups return keys unchanged, and `getBundle` cannot be used.
 */
package com.welrelor.freedom.context2;

import com.welrelor.bundle.BundleManager;
import com.welrelor.bundle.ContextBundleManager;
import com.welrelor.bundle.PropertiesBundle;
import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

public class MessageCatalog
{
    private static BundleManager bundles;
    private static String defaultLocale;
    /**
     * Keyed by locale plus final pattern text, so two keys with identical text in one locale share
     * a formatter; emptied on every `initialize`.
     */
    private static Hashtable formatCache = new Hashtable();
    private static String keyPrefix;
    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

    public MessageCatalog()
    {
    }

    static void initialize(TypedProperties properties, ServletContext servletContext)
        throws Exception
    {
        int interruptFlag = RuntimeState.interruptFlag;
        TypedProperties typedproperties = properties.getSection(strings[11]);
        keyPrefix = properties.getStringDefault(strings[13], (String) null);
        // For each pair, any previous entry for that name is removed (and logged at level 6 if
        // present), then two properties are written for it.
        String as[][] = NewUserSetup.getStringPairs();
        int i = 0;
        do
        {
            if(i >= as.length)
                break;
            String s = as[i][0];
            if(typedproperties.remove(strings[14] + s + strings[12]) != null)
                AbstractLogger.getInstance().logMessageAt(6, strings[10] + s + strings[8]);
            typedproperties.remove(strings[14] + s + strings[7]);
            typedproperties.setProperty(strings[14] + s + strings[12], as[i][1]);
            typedproperties.setProperty(strings[14] + s + strings[15], strings[6] + s + strings[9]);
            // With a nonzero `interruptFlag` at entry, only the first pair is processed.
            i++;
        } while(interruptFlag == 0);
        // With no pairs, `bundles` and `defaultLocale` keep their previous values, which are null
        // on first start.
        if(as.length > 0)
        {
            bundles = new ContextBundleManager(servletContext);
            bundles.load(typedproperties);
            defaultLocale = bundles.getDefaultName();
        }
        // Cleared because cached formatters were built from the text of the previous bundles.
        formatCache.clear();
    }

    public static boolean isReady()
    {
        // True once `initialize` has loaded bundles from at least one pair.
        return defaultLocale != null;
    }

    public static String getDefaultLocale()
    {
        // Before bundles load, a fixed fallback name from the string table is returned.
        if(defaultLocale == null)
            return strings[0];
        else
            return defaultLocale;
    }

    private static String getBundleString(ResourceBundle resourcebundle, String key)
    {
        String message;
        try
        {
            message = resourcebundle.getString(key);
        }
        catch(MissingResourceException e)
        {
            // Only a missing key maps to null; other exceptions, such as the
            // `NullPointerException` for a null key, propagate.
            return null;
        }
        return message;
    }

    private static String lookup(PropertiesBundle propertybundle, String key)
    {
        return propertybundle.lookup(key);
    }

    public static String getMessage(UserKey userkey, String key)
        throws Exception
    {
        return getString(getUserLocaleName(userkey), key);
    }

    public static String getFormattedMessage(UserKey userkey, String key, Object args[])
        throws Exception
    {
        return formatMessage(getUserLocaleName(userkey), key, args);
    }

    public static String getString(String locale, String key)
    {
        String message = lookupMessage(locale, key);
        // A '$' key keeps only the text after its last '$', so a missing "$mail$Inbox" falls back
        // to the key and yields "Inbox"; the key must be non-empty.
        if(key.charAt(0) == '$')
            return message.substring(message.lastIndexOf('$') + 1);
        else
            return message;
    }

    /**
     * Splits on '_': "en" gives Locale("en"), "en_US" gives Locale("en","US"), and "en_US_WIN"
     * also gives Locale("en","US"), because the part after the second '_' is dropped.
     */
    public static Locale parseLocale(String name)
    {
        int i = name.indexOf('_');
        if(i == -1)
            return new Locale(name);
        String language = name.substring(0, i);
        name = name.substring(i + 1);
        i = name.indexOf('_');
        if(i == -1)
            return new Locale(language, name);
        String country = name.substring(0, i);
        name = name.substring(i + 1);
        return new Locale(language, country);
    }

    private static String lookupMessage(String locale, String key)
    {
        if(bundles != null)
        {
            ResourceBundle resourcebundle = bundles.getBundle(locale);
            String message = getBundleString(resourcebundle, key);
            // An empty value counts as missing, like an absent one.
            if(message == null || message.length() == 0)
            {
                if(key.charAt(0) != '$')
                {
                    String warning = strings[24] + key + strings[26];
                    if(resourcebundle instanceof PropertiesBundle)
                        warning = warning + strings[25] + ((PropertiesBundle)resourcebundle).getName();
                    AbstractLogger.getInstance().logMessageAt(6, warning);
                }
                message = key;
            }
            // The prefix substitution also applies when the key itself is returned as the text.
            if(keyPrefix != null)
                message = StringUtils.replaceAll2(message, strings[27], keyPrefix);
            return message;
        }
        return key;
    }

    public static String getMessageOrDefault(String s, String s1, String s2)
    {
        // Falls back to `s2`, the last part of the composed key, when no override text exists.
        String s3 = lookupOverride(s, s1, s2);
        if(s3 == null)
            s3 = s2;
        return s3;
    }

    private static String lookupOverride(String s, String s1, String s2)
    {
        // The key is '$' + s1 + '$' + s2, so ("a","b") looks up "$a$b".
        s1 = (new StringBuilder()).append('$').append(s1).append('$').append(s2).toString();
        if(bundles != null)
        {
            // Requires the locale's bundle to be a `PropertiesBundle`, or the cast throws.
            String s3 = lookup((PropertiesBundle)bundles.getBundle(s), s1);
            if(s3 == null || s3.length() == 0)
                s3 = null;
            return s3;
        } else
        {
            return null;
        }
    }

    public static String getScopedString(String s, String s1, String s2)
    {
        s = lookupMessage(s, (new StringBuilder()).append("").append(s1).append('$').append(s2).toString());
        // If the resolved text starts with '$', the plain `s2` is returned instead; a lookup
        // result that is empty makes `charAt` throw.
        if(s.charAt(0) == '$')
            return s2;
        else
            return s;
    }

    public static String getDefaultMessage(String key)
    {
        return getString(defaultLocale, key);
    }

    private static String lookupDefault(String key)
    {
        return lookupMessage(defaultLocale, key);
    }

    public static String getScopedDefault(String s, String s1)
    {
        return getScopedString(defaultLocale, s, s1);
    }

    private static String cacheKey(String locale, String pattern)
    {
        return (new StringBuilder()).append(locale).append(strings[1]).append(pattern).toString();
    }

    public static String formatMessage(String locale, String key, Object args[])
    {
        // The looked-up text is adjusted by a replacement before it becomes the `MessageFormat`
        // pattern and the cache key.
        String pattern = StringUtils.replaceAll2(getString(locale, key), "", strings[17]);
        String formatKey = cacheKey(locale, pattern);
        MessageFormat messageformat = (MessageFormat)formatCache.get(formatKey);
        if(messageformat == null)
        {
            try
            {
                messageformat = new MessageFormat(pattern);
            }
            catch(Throwable e)
            {
                AbstractLogger.getInstance().logMessageAt(6, (new StringBuilder()).append(strings[19]).append(locale).append(strings[18]).append(key).append(strings[23]).append(pattern).append(strings[20]).toString());
                // An invalid pattern is logged and replaced by a formatter built from the key;
                // that fallback is cached under the pattern's entry, so later calls reuse it
                // without logging again.
                messageformat = new MessageFormat(key);
            }
            // Get-then-put is not atomic, so two threads may both build a formatter, and the later
            // put wins.
            formatCache.put(formatKey, messageformat);
        }
        StringBuffer stringbuffer = new StringBuffer();
        String message;
        try
        {
            messageformat.format(args, stringbuffer, null);
            message = stringbuffer.toString();
        }
        catch(Throwable throwable)
        {
            // If formatting fails, the unformatted pattern is returned and a warning is logged.
            message = pattern;
            String warning = (new StringBuilder()).append(strings[21]).append(key).append(strings[16]).append(locale).append(strings[22]).append(pattern).append('\'').toString();
            AbstractLogger.getInstance().logMessageAt(6, warning);
        }
        return message;
    }

    public static String formatDefault(String key, Object args[])
    {
        return formatMessage(defaultLocale, key, args);
    }

    public static Iterator listBundles()
    {
        int interruptFlag = RuntimeState.interruptFlag;
        // Returns a copy of the bundle values, so later reloads do not change it; it is empty
        // before bundles load.
        ArrayList arraylist = new ArrayList();
        if(bundles != null)
        for(Iterator iterator = bundles.entries(); iterator.hasNext();)
        {
            arraylist.add(((Map.Entry)iterator.next()).getValue());
            if(interruptFlag != 0)
                break;
        }

        return arraylist.iterator();
    }

    public static String getUserLocaleName(long accountId)
        throws Exception
    {
        // Resolves the account through the service settings and then delegates to the `UserKey`
        // overload.
        UserKey userkey = RuntimeState.getService().getSettings().getUser(accountId).getUserKey();
        return getUserLocaleName(userkey);
    }

    public static String getUserLocaleName(UserKey userkey)
        throws Exception
    {
        if(userkey == null)
            return getDefaultLocale();
        // Asks the service for the user's stored locale; a null `userkey` or a null answer both
        // fall back to the default locale.
        String locale = (String)RuntimeState.getService().invokeWithThreeArgs(strings[5], strings[4], userkey, strings[2], strings[3]);
        if(locale == null)
            locale = getDefaultLocale();
        return locale;
    }

    public static ResourceBundle getBundle(String locale)
    {
        // Throws if `initialize` never loaded bundles, because `bundles` is still null then.
        return bundles.getBundle(locale);
    }

    private static char[] toChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] = (char)(ac[0] ^ 0x53);
        return ac;
    }

    // Reverses the XOR encoding of a string constant.
    private static String decode(char ac[])
    {
        for(int i = 0; i < ac.length; i++)
        {
            int key;
            // The XOR value cycles every five characters, so applying the same sequence twice
            // restores the input.
            switch(i % 5)
            {
            case 0:
                key = 7;
                break;
            case 1:
                key = 56;
                break;
            case 2:
                key = 53;
                break;
            case 3:
                key = 67;
                break;
            default:
                key = 83;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
        }
        // Interned so equal results share one instance.
        return (new String(ac)).intern();
    }
}
