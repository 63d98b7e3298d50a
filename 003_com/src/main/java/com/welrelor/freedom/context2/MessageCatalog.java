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
            i++;
        } while(interruptFlag == 0);
        if(as.length > 0)
        {
            bundles = new ContextBundleManager(servletContext);
            bundles.load(typedproperties);
            defaultLocale = bundles.getDefaultName();
        }
        formatCache.clear();
    }

    public static boolean isReady()
    {
        return defaultLocale != null;
    }

    public static String getDefaultLocale()
    {
        if(defaultLocale == null)
            return strings[0];
        else
            return defaultLocale;
    }

    private static String getBundleString(ResourceBundle resourcebundle, String s)
    {
        String s1;
        try
        {
            s1 = resourcebundle.getString(s);
        }
        catch(MissingResourceException e)
        {
            return null;
        }
        return s1;
    }

    private static String lookup(PropertiesBundle propertybundle, String s)
    {
        return propertybundle.lookup(s);
    }

    public static String getMessage(UserKey userkey, String s)
        throws Exception
    {
        return getString(getUserLocaleName(userkey), s);
    }

    public static String getFormattedMessage(UserKey userkey, String s, Object aobj[])
        throws Exception
    {
        return formatMessage(getUserLocaleName(userkey), s, aobj);
    }

    public static String getString(String s, String s1)
    {
        String s2 = lookupMessage(s, s1);
        if(s1.charAt(0) == '$')
            return s2.substring(s2.lastIndexOf(36) + 1);
        else
            return s2;
    }

    public static Locale parseLocale(String s)
    {
        int i = s.indexOf('_');
        if(i == -1)
            return new Locale(s);
        String s1 = s.substring(0, i);
        s = s.substring(i + 1);
        i = s.indexOf('_');
        if(i == -1)
            return new Locale(s1, s);
        String s2 = s.substring(0, i);
        s = s.substring(i + 1);
        return new Locale(s1, s2);
    }

    private static String lookupMessage(String s, String s1)
    {
        if(bundles != null)
        {
            ResourceBundle resourcebundle = bundles.getBundle(s);
            String s2 = getBundleString(resourcebundle, s1);
            if(s2 == null || s2.length() == 0)
            {
                if(s1.charAt(0) != '$')
                {
                    String s3 = strings[24] + s1 + strings[26];
                    if(resourcebundle instanceof PropertiesBundle)
                        s3 = s3 + strings[25] + ((PropertiesBundle)resourcebundle).getName();
                    AbstractLogger.getInstance().logMessageAt(6, s3);
                }
                s2 = s1;
            }
            if(keyPrefix != null)
                s2 = StringUtils.replaceAll2(s2, strings[27], keyPrefix);
            return s2;
        }
        return s1;
    }

    public static String getMessageOrDefault(String s, String s1, String s2)
    {
        String s3 = lookupOverride(s, s1, s2);
        if(s3 == null)
            s3 = s2;
        return s3;
    }

    private static String lookupOverride(String s, String s1, String s2)
    {
        s1 = (new StringBuilder()).append('$').append(s1).append('$').append(s2).toString();
        if(bundles != null)
        {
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
        if(s.charAt(0) == '$')
            return s2;
        else
            return s;
    }

    public static String getDefaultMessage(String s)
    {
        return getString(defaultLocale, s);
    }

    private static String lookupDefault(String s)
    {
        return lookupMessage(defaultLocale, s);
    }

    public static String getScopedDefault(String s, String s1)
    {
        return getScopedString(defaultLocale, s, s1);
    }

    private static String cacheKey(String s, String s1)
    {
        return (new StringBuilder()).append(s).append(strings[1]).append(s1).toString();
    }

    public static String formatMessage(String s, String s1, Object aobj[])
    {
        String s2 = StringUtils.replaceAll2(getString(s, s1), "", strings[17]);
        String s3 = cacheKey(s, s2);
        MessageFormat messageformat = (MessageFormat)formatCache.get(s3);
        if(messageformat == null)
        {
            try
            {
                messageformat = new MessageFormat(s2);
            }
            catch(Throwable e)
            {
                AbstractLogger.getInstance().logMessageAt(6, (new StringBuilder()).append(strings[19]).append(s).append(strings[18]).append(s1).append(strings[23]).append(s2).append(strings[20]).toString());
                messageformat = new MessageFormat(s1);
            }
            formatCache.put(s3, messageformat);
        }
        String s5 = null;
        StringBuffer stringbuffer = new StringBuffer();
        String s4;
        try
        {
            messageformat.format(aobj, stringbuffer, null);
            s4 = stringbuffer.toString();
        }
        catch(Throwable throwable)
        {
            s4 = s2;
            String s6 = (new StringBuilder()).append(strings[21]).append(s1).append(strings[16]).append(s).append(strings[22]).append(s2).append('\'').toString();
            AbstractLogger.getInstance().logMessageAt(6, s6);
        }
        return s4;
    }

    public static String formatDefault(String s, Object aobj[])
    {
        return formatMessage(defaultLocale, s, aobj);
    }

    public static Iterator listBundles()
    {
        int interruptFlag = RuntimeState.interruptFlag;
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
        UserKey userkey = RuntimeState.getService().getSettings().getUser(accountId).getUserKey();
        return getUserLocaleName(userkey);
    }

    public static String getUserLocaleName(UserKey userkey)
        throws Exception
    {
        if(userkey == null)
            return getDefaultLocale();
        String s = (String)RuntimeState.getService().invokeWithThreeArgs(strings[5], strings[4], userkey, strings[2], strings[3]);
        if(s == null)
            s = getDefaultLocale();
        return s;
    }

    public static ResourceBundle getBundle(String s)
    {
        return bundles.getBundle(s);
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
        return (new String(ac)).intern();
    }
}
