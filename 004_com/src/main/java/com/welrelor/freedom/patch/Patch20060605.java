/*
 * Context patch that copies a group of user preferences into configuration keys, reading them for
 * the server's user key through PreferenceService. It runs only when the first preference is
 * present. Each copy goes through setIfAbsent, so values already in the config are kept. When
 * missing, one copied value falls back to a fixed string and is then upper-cased, and another
 * falls back to an empty string.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.mail2.PreferenceService;

public class Patch20060605 implements ContextPatch
{
    public void apply(ServerContext serverContext) throws Exception
    {
        serverContext.getRegistry().log(1, strings[5] + getClass().getName() + strings[10]);
        
        // Every preference below is read for this one user key, taken from the server config's
        // user list.
        UserKey userKey = serverContext.getServerConfig().getUsers().getUserKey();
        //Stop if there are none
        String OLD_VALUE = PreferenceService.instance.getUserPreference(userKey, strings[8], strings[2]);
        // A null first preference means there is nothing to migrate, and no key is written.
        if(OLD_VALUE != null)
        {
            PatchCfgUtil.setIfAbsent(strings[9], OLD_VALUE);
            
            // These two preferences are passed on exactly as returned, so a null reaches
            // setIfAbsent unchanged.
            PatchCfgUtil.setIfAbsent(strings[6], PreferenceService.instance.getUserPreference(userKey, 
                    strings[8], strings[7]));
            PatchCfgUtil.setIfAbsent(strings[4], PreferenceService.instance.getUserPreference(userKey, 
                    strings[8], strings[0]));
            
            String st = PreferenceService.instance.getUserPreference(userKey, strings[8], strings[3]);
			// The fixed fallback keeps toUpperCase from being called on null.
			if(st == null)
					st = strings[1];
            st = st.toUpperCase();
            PatchCfgUtil.setIfAbsent(strings[13], st);
    
            String value = PreferenceService.instance.getUserPreference(userKey, strings[8], strings[11]);
            // An empty string, not null, is stored when this preference is missing.
            if(value == null)
                value = "";
            PatchCfgUtil.setIfAbsent(strings[12], value);
        }
    }

    private static String[] strings = {
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer(""))
    };

    private static char[] toCharBuffer(String chars)
    {
        char cs[] = chars.toCharArray();
        if(cs.length < 2)
            cs[0] = (char)(cs[0] ^ 0xc);
        return cs;
    }

    private static String decodeString(char encodedChars[])
    {
        int count = encodedChars.length;
        char decodedChars[] = encodedChars;
        for( int i = 0; i < count; i++ )  decodedChars[i] =
            (char)(decodedChars[i] ^ (i % 5 == 0 ? 36 : i % 5 == 1 ? 43 : i % 5 == 2 ? 127 : i % 5 == 3 ? 26 : 12));
        return (new String( decodedChars )).intern();
    }

}
