/*
 * Logs strings[2], then runs strings[0] and strings[1] through PatchDbUtil.execute in that order,
 * with no dialect check; if the first throws, the second is not attempted.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040405
    implements DbSchemaPatch
{
    public Patch20040405()
    {
    }

    public void apply(ServerContext context)
        throws Exception
    {
        context.getPatchLogger().log(1, strings[2]);
        PatchDbUtil.execute(strings[0]);
        PatchDbUtil.execute(strings[1]);
    }

    /**
     * Filled once at class load; index 2 is the logged text and indexes 0 and 1 are the executed
     * statements.
     */
    private static String strings[] = {
        decode(prepare("")), decode(prepare("")),
        decode(prepare(""))
    };

    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        // Uses 0x2e, which equals the key decode applies at index 4.
        if(chars.length < 2)
            chars[0] ^= 0x2e;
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
                key = 45;
                break;
            case 1:
                key = 4;
                break;
            case 2:
                key = 15;
                break;
            case 3:
                key = 30;
                break;
            default:
                key = 46;
                break;
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }
}
