/*
 * Records a registry entry, then executes entry 0 on dialect 1 or entry 1 on any other dialect.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20040108b implements DbSchemaPatch
{
    private static String[] encodedStrings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
    };

    public void apply(ServerContext serverContext)
            throws Exception
    {
        // The registry entry uses entry 2 and is recorded before either statement runs.
        serverContext.getRegistry().record(1, encodedStrings[2]);
        int i = DatabaseDialect.getDialectCode();
        // With stopEarly set, dialect 1 runs entry 0 and then entry 1.
        if(i == 1)
        {
            (new SimpleUpdate(encodedStrings[0])).prepare().execute();
            if(!PatchDbUtil.stopEarly)
                return;
        }
        (new SimpleUpdate(encodedStrings[1])).prepare().execute();
    }

    private static char[] toXorChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= (char)0x34;
        return chars;
    }

    /**
     * XORs each char in place with keys 58, 121, 47, 116, 52, chosen by position modulo 5;
     * position 6 gives 6 % 5 = 1, so key 121. toXorChars first XORs a one-char literal with 0x34.
     */
    private static String xorDecode(char chars[])
    {
        int k = chars.length;
        for(int j = 0; k > j; j++)
        {
            char target[] = chars;
            int i = j;
            char c = target[i];
            int key;
            switch(j % 5)
            {
            case 0: key = 58;
                break;

            case 1: key = 121;
                break;

            case 2: key = 47;
                break;

            case 3: key = 116;
                break;

            case 4: 
            default: key = 52;
                break;
            }
            target[i] = (char)(c ^ (char)key);
        }

        return (new String(chars)).intern();
    }
}
