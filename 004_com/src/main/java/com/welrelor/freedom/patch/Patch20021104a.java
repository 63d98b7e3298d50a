/*
 * Posts a level-1 registry message from strings[3], then executes the single SQL update for the
 * current dialect. strings[1] holds the error text, and decode fills the whole table when the
 * class loads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20021104a implements DbSchemaPatch {
    
    public void apply (ServerContext context) throws Exception
    {
        context.getRegistry().addMessage (1, strings[3]);
        // Unless PatchDbUtil.stopEarly is set, only the steps of the current dialect run
        switch (DatabaseDialect.getDialectCode())
        {
            // Each case prepares and executes one update. When PatchDbUtil.stopEarly is true,
            // control does not return but falls into the next case, and it ends at default, which
            // throws after the earlier updates have run.
            case 1:
                new SimpleUpdate (strings[0]).prepare().execute();
                if (!PatchDbUtil.stopEarly) return;

            case 0:
                new SimpleUpdate (strings[2]).prepare().execute();
                if (!PatchDbUtil.stopEarly) return;

            case 2:
                new SimpleUpdate (strings[4]).prepare().execute();
                if (!PatchDbUtil.stopEarly) return;

            // Dialect codes other than 0, 1 and 2 reach this throw directly.
            default:
                throw new Exception (strings[1]);
        }
    }

    public void release ()
    {
    }

    private static String[] strings = new String[] {
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
    };

    private static char[] toChars (String s) {
        char[] c = s.toCharArray ();
        // A single char is XORed with 0x1a here and again with 34 by decode at index 0.
        if (c.length < 2) c[0] = (char) (c[0] ^ 0x1a);
        return c;
    }

    // XOR-decodes an encoded string constant
    private static String decode (char[] c) {
        for (int length = c.length, i = 0; i < length; i ++) {
            int z = 0;
            // The five keys cycle by position, so index 8 takes 8 % 5 = 3 and the key 19.
            switch (i % 5) {
                case 0: z = 34; break;
                case 1: z = 102; break;
                case 2: z = 59; break;
                case 3: z = 19; break;
                default: z = 26; break;
            }
            c[i] = (char) (c[i] ^ z);
        }
        return new String (c).intern ();
    }
}
