/*
 * Context patch that moves configuration settings: it reads old values from the server's config
 * store, writes them under other keys through PatchCfgUtil, and then removes the old keys. A
 * stored flag decides whether three keys are first reset to one fixed value, and whether the old
 * value may already be present under the new keys. The later steps run only when an enabled flag
 * is set, and that flag counts as true when it is missing. Each value is read from Props before
 * its key is removed, so moving a read below its removal would change the result.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.util.PropertySource;

public class Patch20060531 implements ContextPatch
{
    public void apply(ServerContext serverContext) throws Exception
    {
        // Read once here. It decides whether the null branches below write a value again after
        // removing the target key.
        boolean ok = PatchDbUtil.stopEarly;
        serverContext.getRegistry().log(1, strings[19] + getClass().getName() + strings[29]);

        PropertySource Props = serverContext.getConfigStore();

        // Read before this key is removed a few lines down. A missing key counts as false.
        final boolean PATCH_APPLIED = Props.getBooleanDefault(strings[24], false);
        
        // These three keys are overwritten with the same value only when the flag was missing or
        // false.
        if(PATCH_APPLIED == false)
        {
            PatchCfgUtil.saveValue(strings[27], strings[2]);
            PatchCfgUtil.saveValue(strings[30], strings[2]);
            PatchCfgUtil.saveValue(strings[14], strings[2]);
        }
        PatchCfgUtil.removeKey(strings[24]);    //Kill key if it exists

        PatchCfgUtil.removeKey(strings[0]);    //Kill key if it exists

        final String ENABLED_KEY = strings[22];

        //If the flag is off, skip all this
        boolean enabled = Props.getBooleanChecked(ENABLED_KEY, true);
        if(enabled == true)
        {
            final String OLD_VALUE = Props.getStringChecked(strings[28], false);
            if(OLD_VALUE != null)
            {
                // Falls back to 25 when the old number key is missing.
                final int OLD_NUMBER = Props.getIntDefault(strings[23], 25);

                boolean isListedAlready = false;

                // The old value can already be present under the new keys only when the flag was
                // set. In that case copying it again is skipped.
                if(PATCH_APPLIED == true)
                {
                    boolean CHECK_FLAG = Props.getBooleanDefault(strings[11], true);
                    String CURRENT_VALUE = Props.getStringDefault(strings[16], "");
                    int CURRENT_NUMBER = Props.getIntDefault(strings[25], 25);

                    // A match needs the check flag on (default true) and equal numbers (both
                    // default 25). Then either the current value equals the old one, or the
                    // current value is empty and the old value equals one of two fixed strings.
                    // Example: with no current number key, 25 is compared with an old number of
                    // 25, so the numbers match.
                    if(CHECK_FLAG == true && CURRENT_NUMBER == OLD_NUMBER)
                    {        
                        if(((CURRENT_VALUE.equals("") && (OLD_VALUE.equals(strings[10]) || OLD_VALUE.equals(strings[5])))
                                || (CURRENT_VALUE.equals(OLD_VALUE))))
                            isListedAlready = true;
                    }
                }

                // Copies the old value and its number, as text, under the new keys. A missing
                // number key is stored as 25.
                if(isListedAlready == false)
                {
                    PatchCfgUtil.saveValue(strings[4], OLD_VALUE);                
                    PatchCfgUtil.saveValue(strings[7], Integer.toString(OLD_NUMBER));
                    
                    String OLD_FIRST = Props.getStringChecked(strings[17], false);
                    // A missing first value removes the target key, so no value from earlier is
                    // left there.
                    if(OLD_FIRST == null)
                    {
                        PatchCfgUtil.removeKey(strings[6]);    //Kill if it exists
                        if(ok)
							PatchCfgUtil.saveValue(strings[6], OLD_FIRST);    //Write value if null.
                    }
                    else
                    {
                        PatchCfgUtil.saveValue(strings[6], OLD_FIRST);
                    }
                    // The second value is handled the same way as the first.
                    String OLD_SECOND = Props.getStringChecked(strings[13], false);
                    if(OLD_SECOND == null)
                    {
                        PatchCfgUtil.removeKey(strings[8]);    //Kill if it exists
                        if(ok)
							PatchCfgUtil.saveValue(strings[8], OLD_SECOND);        //Write value if null.
                    }
                    else
                    {
                        PatchCfgUtil.saveValue(strings[8], OLD_SECOND);
                    }
                    if(Props.getBooleanChecked(strings[15], false) == true)
                    {
                        //Flag is read but nothing is done with it
                    }
                }

            }

            // These old keys are removed whether or not the old value existed.
            PatchCfgUtil.removeKey(strings[28]);
            PatchCfgUtil.removeKey(strings[23]);
            PatchCfgUtil.removeKey(strings[17]);
            PatchCfgUtil.removeKey(strings[13]);

            // Each flag is read before its key is removed, then stored as one of two fixed strings
            // under a new key. A missing old flag counts as true, and setIfAbsent keeps a new key
            // that already exists.
            boolean b = Props.getBooleanDefault(ENABLED_KEY, true);
            PatchCfgUtil.removeKey(ENABLED_KEY);    //Kill key if it exists
            PatchCfgUtil.setIfAbsent(strings[3], b ? strings[21] : strings[2]);

            b = Props.getBooleanDefault(strings[12], true);
            PatchCfgUtil.removeKey(strings[12]);    //Kill key if it exists
            PatchCfgUtil.setIfAbsent(strings[1], b ? strings[21] : strings[2]);

            // These four keys are dropped without carrying their values over.
            PatchCfgUtil.removeKey(strings[18]);
            PatchCfgUtil.removeKey(strings[26]);
            PatchCfgUtil.removeKey(strings[20]);
            PatchCfgUtil.removeKey(strings[9]);
        }
    }
    
    /**
     * Decoded once at class initialization. It holds 31 entries, and apply uses indexes 0 to 30.
     */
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
            cs[0] = (char)(cs[0] ^ 'g');
        return cs;
    }

    private static String decodeString(char encodedChars[])
    {
        int count = encodedChars.length;
        char decodedChars[] = encodedChars;
        // Same positional XOR as the other patch classes, with this class's own five keys
        // repeating every five chars.
        for( int i = 0; i < count; i++ )  decodedChars[i] = 
            (char)(decodedChars[i] ^ (i % 5 == 0 ? 94 : i % 5 == 1 ? 41 : i % 5 == 2 ? 51 : i % 5 == 3 ? 5 : 103));
        return (new String( decodedChars )).intern();
    }

}
