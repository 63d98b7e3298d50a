/*
 * Runs a series of database statements chosen by the current dialect code, as a DbSchemaPatch.
 * Statement texts come from encodedStrings, which is built at class load by passing each literal
 * through toXorChars and then xorDecode. apply records a registry entry, then executes
 * SimpleUpdate statements for the current dialect code. PatchDbUtil.stopEarly decides whether each
 * case breaks or falls through to the next.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20031229b implements DbSchemaPatch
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
        // Read once, so every case tests the same value.
        boolean flag = PatchDbUtil.stopEarly;
            // Recorded before any statement runs, so it has already happened if a statement below
            // throws.
            serverContext.getRegistry().record(1, encodedStrings[8]);
        int i = DatabaseDialect.getDialectCode();
            // With the flag set, each branch continues into the next one.
            switch (i)
            {
            // Dialect 1 runs five statements in order; an exception from any one of them ends
            // apply and skips the rest.
            case 1: // '\001'
                new SimpleUpdate(encodedStrings[4]).prepare().execute();
                new SimpleUpdate(encodedStrings[10]).prepare().execute();
                new SimpleUpdate(encodedStrings[14]).prepare().execute();
                new SimpleUpdate(encodedStrings[12]).prepare().execute();
                new SimpleUpdate(encodedStrings[6]).prepare().execute();
                if (!flag)
                {
                    break;
                }

            // Dialect 0 runs four statements; dialect 1 also reaches here when stopEarly is set.
            case 0: // '\0'
                new SimpleUpdate(encodedStrings[2]).prepare().execute();
                new SimpleUpdate(encodedStrings[1]).prepare().execute();
                new SimpleUpdate(encodedStrings[7]).prepare().execute();
                new SimpleUpdate(encodedStrings[3]).prepare().execute();
                if (!flag)
                {
                    break;
                }

            case 4: // '\004'
                new SimpleUpdate(encodedStrings[15]).prepare().execute();
                new SimpleUpdate(encodedStrings[13]).prepare().execute();
                new SimpleUpdate(encodedStrings[11]).prepare().execute();
                new SimpleUpdate(encodedStrings[5]).prepare().execute();
                if (!flag)
                {
                    break;
                }

            case 3: // '\003'
                new SimpleUpdate(encodedStrings[0]).prepare().execute();
                if (!flag)
                {
                    break;
                }

            // Dialect 2 and any unlisted code throw, with entry 9 as the message; with stopEarly
            // set, every case above also ends here after its statements run.
            case 2: // '\002'
            default:
                throw new Exception(encodedStrings[9]);
            }
    }

    public void doNothing() {
    }

    /**
     * Copies the literal into a char array. A one-char array has its char XORed with 0x7f here,
     * and xorDecode then XORs it again with 120.
     */
    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= (char)0x7f;
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5 (120, 22, 55, 64, 127,
     * repeating); position 7 gives 7 % 5 = 2, so key 55. Returns the interned result.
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
            case 0: key = 120;
                break;
            
            case 1: key = 22;
                break;
            
            case 2: key = 55;
                break;
            
            case 3: key = 64;
                break;
            
            case 4: 
            default: key = 127;
                break;
            }
            target[i] = (char)(c ^ (char)key);
        }

        return (new String(chars)).intern();
    }
}
