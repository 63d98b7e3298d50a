/*
 * Runs two statements, strings[0] then strings[1], only when the dialect code is 0; for any other
 * dialect apply just logs strings[2].
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20040408
    implements DbSchemaPatch
{
    /**
     * Declared before the constructor, but as a static field it is still filled at class load,
     * before any apply call.
     */
    private static String strings[] = {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
    };

    public Patch20040408()
    {
    }

    public void apply(ServerContext context)
        throws Exception
    {
        context.getPatchLogger().log(1, strings[2]);
        if(DatabaseDialect.getDialectCode() == 0)
        {
            PatchDbUtil.execute(strings[0]);
            PatchDbUtil.execute(strings[1]);
        }
    }

    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        // Uses 0x39, the value decode applies at index 4.
        if(chars.length < 2)
            chars[0] ^= 0x39;
        return chars;
    }

    // Undoes the five-byte XOR mask applied to the stored strings.
    private static String decode(char[] chars)
    {
        int length = chars.length;
        for(int i = 0; length > i; i++)
        {
            char c = chars[i];
            int key;
            switch(i % 5)
            {
            case 0:
                key = 25;
                break;
            case 1:
                key = 57;
                break;
            case 2:
                key = 104;
                break;
            case 3:
                key = 116;
                break;
            default:
                key = 57;
                break;
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }

}
