/*
 * Context patch that logs the running patch class and then passes one decoded string to
 * PatchDbUtil.execute.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20060607 implements ContextPatch
{
    public void apply(ServerContext serverContext) throws Exception
    {
        serverContext.getRegistry().log(1, strings[2] + getClass().getName() + strings[1]);

        // Exceptions from execute are not caught here, so they leave apply through its throws
        // clause.
        PatchDbUtil.execute(strings[0]);
    }

    private static String[] strings = {
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer(""))
    };

    private static char[] toCharBuffer(String chars)
    {
        char cs[] = chars.toCharArray();
        if(cs.length < 2)
            cs[0] = (char)(cs[0] ^ '0');
        return cs;
    }

    private static String decodeString(char encodedChars[])
    {
        int count = encodedChars.length;
        char decodedChars[] = encodedChars;
        // Each char is XORed with one of five keys, picked by its index modulo 5.
        for( int i = 0; i < count; i++ ) decodedChars[i] = 
            (char)(decodedChars[i] ^ (i % 5 == 0 ? 9 : i % 5 == 1 ? 63 : i % 5 == 2 ? 122 : i % 5 == 3 ? 119 : 48));
        return (new String( decodedChars )).intern();
    }

}
