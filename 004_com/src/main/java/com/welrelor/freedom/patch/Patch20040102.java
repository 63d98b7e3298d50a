/*
 * Executes one statement for each of five names from encodedStrings, as a DbSchemaPatch, after
 * recording a registry entry. Each statement is a prefix entry, then the name, then suffix entry
 * 1. Dialect 0 uses prefix 3 and other dialects use prefix 6. PatchDbUtil.stopEarly can add the
 * second statement and cut the loop down to one name.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20040102 implements DbSchemaPatch, ContactFields
{
    private static String[] encodedStrings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    public void apply(ServerContext serverContext)
            throws Exception
    {
        boolean flag = PatchDbUtil.stopEarly;
        serverContext.getRegistry().record(1, encodedStrings[4]);
        String fieldNames[] = {
            encodedStrings[5], encodedStrings[8], encodedStrings[7], encodedStrings[0], encodedStrings[2]
        };
        int i = 0;
        while(i < fieldNames.length) 
        {
            step:
            {
                // On dialect 0, unless stopEarly is set, the step block is left after this
                // statement, which skips the prefix-6 form.
                if(DatabaseDialect.getDialectCode() == 0)
                {
                    String s = fieldNames[i];
                    (new SimpleUpdate((new StringBuilder()).append(encodedStrings[3]).append(s).append(encodedStrings[1]).toString())).prepare().execute();
                    if(!flag)
                        break step;
                }
                String s1 = fieldNames[i];
                (new SimpleUpdate((new StringBuilder()).append(encodedStrings[6]).append(s1).append(encodedStrings[1]).toString())).prepare().execute();
            }
            i++;
            // With stopEarly set, only the first name, entry 5, is handled.
            if(flag)
                break;
        }
    }

    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= (char)0x1f;
        return chars;
    }

    /**
     * XORs each char in place with keys 125, 11, 11, 124, 31, chosen by position modulo 5, so
     * positions 1 and 2 share a key. toXorChars first XORs a one-char literal with 0x1f.
     */
    private static String xorDecode(char chars[]) {
        int k = chars.length;
        for(int j = 0; k > j; j++)
        {
            char target[] = chars;
            int i = j;
            char c = target[i];
            int key;
            switch(j % 5)
            {
            case 0: key = 125;
                break;
            
            case 1: key = 11;
                break;
            
            case 2: key = 11;
                break;
            
            case 3: key = 124;
                break;
            
            case 4: 
            default: key = 31;
                break;
            }
            target[i] = (char)(c ^ (char)key);
        }

        return (new String(chars)).intern();
    }
}
