/*
 * Applies one database change as a short run of SQL updates chosen by the current database
 * dialect. apply stores the context, posts a level-1 message to the context's registry and then
 * calls applySteps, which builds, prepares and executes one SimpleUpdate per statement. Every
 * piece of text here, the message, the statements and the error, comes from the strings table that
 * decode fills when the class is initialized.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20021029b implements DbSchemaPatch {
    private ServerContext context;
    
    private void applySteps () throws Exception {
        // Unless PatchDbUtil.stopEarly is set, only the steps of the current dialect run
        switch (DatabaseDialect.getDialectCode())
        {
            // When PatchDbUtil.stopEarly is true, control falls through. Dialect 1 runs its four
            // updates, then the updates of cases 0 and 2, and finally reaches default, which
            // throws.
            case 1:
                new SimpleUpdate (strings[8]).prepare().execute();
                new SimpleUpdate (strings[6]).prepare().execute();
                new SimpleUpdate (strings[9]).prepare().execute();
                new SimpleUpdate (strings[1]).prepare().execute();
                if (!PatchDbUtil.stopEarly) return;

            case 0:
                new SimpleUpdate (strings[10]).prepare().execute();
                new SimpleUpdate (strings[5]).prepare().execute();
                new SimpleUpdate (strings[4]).prepare().execute();
                if (!PatchDbUtil.stopEarly) return;

            case 2:
                new SimpleUpdate (strings[2]).prepare().execute();
                new SimpleUpdate (strings[7]).prepare().execute();
                if (!PatchDbUtil.stopEarly) return;

            // Reached for any dialect code other than 0, 1 or 2, and also at the end of any
            // fall-through. The exception carries strings[3] as its text.
            default:
                throw new Exception (strings[3]);
        }
    }    
    
    
    public void apply (ServerContext context) throws Exception
    {
        this.context = context;
        context.getRegistry().addMessage (1, strings[0]);
        applySteps();
    }

    
    public void finish ()
    {
    }

    private static String[] strings = new String[] {
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
    };

    private static char[] toChars (String s) {
        char[] c = s.toCharArray ();
        // A string shorter than two chars has its first char XORed here with 0x4f (79, the same
        // value as the fifth key in decode). decode then XORs it again with 77.
        if (c.length < 2) c[0] = (char) (c[0] ^ 0x4f);
        return c;
    }

    // XOR-decodes an encoded string constant
    private static String decode (char[] c) {
        for (int length = c.length, i = 0; i < length; i ++) {
            int z = 0;
            // The key depends on the position modulo 5, so index 7 gives 2 and the key 58. XOR
            // with the same key twice restores the original char.
            switch (i % 5) {
                case 0: z = 77; break;
                case 1: z = 74; break;
                case 2: z = 58; break;
                case 3: z = 12; break;
                default: z = 79; break;
            }
            c[i] = (char) (c[i] ^ z);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String (c).intern ();
    }
}
