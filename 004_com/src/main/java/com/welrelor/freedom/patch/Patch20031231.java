/*
 * Executes statements built around eleven names taken from encodedStrings, as a DbSchemaPatch.
 * apply records a registry entry, then for each name joins a prefix entry, the name and a suffix
 * entry, and executes the result through SimpleUpdate. The dialect code picks the prefix and
 * suffix. PatchDbUtil.stopEarly changes both the path taken for each name and how many names are
 * handled.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20031231 implements DbSchemaPatch, ContactFields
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
        serverContext.getRegistry().record(1, encodedStrings[7]);
        // Names are processed in this array order, which is not index order.
        String fieldNames[] = {
            encodedStrings[14], encodedStrings[3], encodedStrings[0], encodedStrings[1], encodedStrings[8], encodedStrings[11], encodedStrings[6], encodedStrings[10], encodedStrings[5], encodedStrings[2], 
            encodedStrings[4]
        };
        int i = 0;
        while(i < fieldNames.length) 
        {
            step:
            {
                // The dialect code is read again for every name. Dialect 0 uses prefix 15 and
                // suffix 13 and, unless stopEarly is set, skips the second statement.
                if(DatabaseDialect.getDialectCode() == 0)
                {
                    String s = fieldNames[i];
                    (new SimpleUpdate((new StringBuilder()).append(encodedStrings[15]).append(s).append(encodedStrings[13]).toString())).prepare().execute();
                    if(!flag)
                        break step;
                }
                // Every other dialect reaches this statement, and so does dialect 0 when stopEarly
                // is set, in which case it runs both statements for the name.
                String s1 = fieldNames[i];
                (new SimpleUpdate((new StringBuilder()).append(encodedStrings[9]).append(s1).append(encodedStrings[12]).toString())).prepare().execute();
            }
            i++;
            // With stopEarly set, the loop ends after the first name, so only fieldNames[0] is
            // handled.
            if(flag)
                break;
        }
    }

    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= (char)0x4f;
        return chars;
    }

    /**
     * XORs each char in place with keys 97, 77, 47, 127, 79, chosen by position modulo 5; position
     * 3 uses key 127. toXorChars first XORs a one-char literal with 0x4f.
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
            case 0: key = 97;
                break;
            
            case 1: key = 77;
                break;
            
            case 2: key = 47;
                break;
            
            case 3: key = 127;
                break;
            
            case 4: 
            default: key = 79;
                break;
             }
            target[i] = (char)(c ^ (char)key);
        }

        return (new String(chars)).intern();
    }
}
