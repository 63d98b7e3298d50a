/*
 * Records a registry entry, then executes entry 2 on dialect 1 or entry 1 on any other dialect.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20040108a implements DbSchemaPatch
{
    private static String[] encodedStrings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
    };

    public void apply(ServerContext serverContext)
            throws Exception
    {
        // The record call comes first, so it has already run if a statement throws.
        serverContext.getRegistry().record(1, encodedStrings[0]);
        int i = DatabaseDialect.getDialectCode();
        // When stopEarly is set, dialect 1 runs both statements, entry 2 first.
        if(i == 1)
        {
            (new SimpleUpdate(encodedStrings[2])).prepare().execute();
            if(!PatchDbUtil.stopEarly)
                return;
        }
        (new SimpleUpdate(encodedStrings[1])).prepare().execute();
    }

    private static char[] toXorChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= (char)0x6b;
        return chars;
    }

    /**
     * XORs each char in place with keys 123, 72, 19, 6, 107, chosen by position modulo 5; position
     * 5 wraps back to 123. toXorChars first XORs a one-char literal with 0x6b.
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
            case 0: key = 123;
                break;

            case 1: key = 72;
                break;

            case 2: key = 19;
                break;

            case 3: key = 6;
                break;

            case 4: 
            default: key = 107;
                break;
            }
            target[i] = (char)(c ^ (char)key);
        }

        return (new String(chars)).intern();
    }
}
