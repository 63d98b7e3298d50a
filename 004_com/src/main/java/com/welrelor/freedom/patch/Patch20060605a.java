/*
 * Schema patch that logs the running patch class and then sets one column of one table to the text
 * type through PatchDbUtil.modifyColumns. The column list holds a single definition, and the
 * column and table names come from the decoded string table.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20060605a implements DbSchemaPatch
{
    public void apply(ServerContext serverContext) throws Exception
    {
        serverContext.getRegistry().log(1, strings[1] + getClass().getName() + strings[0]);

        // The array has exactly one element, so adding a column means enlarging it here.
        TableColumnDefinition columns[] = new TableColumnDefinition[1];
        columns[0] = new TableColumnDefinition(strings[2], TableColumnDefinition.typeText);
        PatchDbUtil.modifyColumns(strings[3], columns );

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
        if(cs.length < 2)
            cs[0] = (char)(cs[0] ^ 'w');
        return cs;
    }

    private static String decodeString(char encodedChars[])
    {
        int count = encodedChars.length;
        char decodedChars[] = encodedChars;
        // Positional XOR with this class's five keys, applied in place before the result is
        // interned.
        for( int i = 0; i < count; i++ ) decodedChars[i] = 
            (char)(decodedChars[i] ^ (i % 5 == 0 ? 34 : i % 5 == 1 ? 30 : i % 5 == 2 ? 100 : i % 5 == 3 ? 48 : 119));
        return (new String( decodedChars )).intern();
    }

}
