/*
 * Schema patch that logs a message naming the running patch class and then drops one constraint
 * from one table, both named by entries of the class's decoded string table. The table is built
 * once in static initialization, so its entries exist before apply runs.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20060502 implements DbSchemaPatch
{
    public void apply(ServerContext serverContext) throws Exception
    {
        serverContext.getRegistry().log(1, strings[3] + getClass().getName() + strings[2]);

        String TABLE = strings[0];
        String CONSTRAINT = strings[1];
        // The table name goes first and the constraint name second; PatchDbUtil.dropConstraint
        // decides how the drop is carried out.
        PatchDbUtil.dropConstraint(TABLE, CONSTRAINT);
    }
    
    private static String[] strings = {
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer(""))
    };

    private static char[] toCharBuffer(String chars)
    {
        char cs[] = chars.toCharArray();
        // A one-char input has its single char XORed with 'A' here, before decodeString applies
        // the positional key.
        if(cs.length < 2)
            cs[0] = (char)(cs[0] ^ 'A');
        return cs;
    }

    private static String decodeString(char encodedChars[])
    {
        int count = encodedChars.length;
        char decodedChars[] = encodedChars;
        // Each char is XORed with a key picked by its index modulo 5, so the pattern repeats every
        // five chars; the array is changed in place, then interned.
        for(int i = 0; i < count; i++)
            decodedChars[i] = (char)(decodedChars[i] ^ 
                    (i % 5 == 0 ? 86 : 
                    i % 5 == 1 ? 42 :
                        i % 5 == 2 ? 110 : 
                        i % 5 == 3 ? 58 : 65));

        return (new String(decodedChars)).intern();
    }

}
