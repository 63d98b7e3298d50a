/*
 * Extends two tables, strings[4] and then strings[3], in the same three steps: add columns,
 * replace a foreign key on the strings[6] column, then build an index. The order matters because
 * the key and the index name columns that addColumns has just created. Both tables get strings[6]
 * as a boolean column, the same replaceForeignKey arguments after the table, and strings[7] as the
 * second createIndex argument.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040412
    implements DbSchemaPatch
{

    public Patch20040412()
    {
    }

    public void apply(ServerContext context)
        throws Exception
    {
        context.getPatchLogger().log(1, strings[8]);
        // Five columns: strings[6], strings[9] and strings[1] boolean, strings[0] big integer and
        // strings[10] date; each definition passes true as its last argument.
        PatchDbUtil.addColumns(strings[4], new TableColumnDefinition[] {
            new TableColumnDefinition(strings[6], TableColumnDefinition.typeBoolean, true), new TableColumnDefinition(strings[0], TableColumnDefinition.typeBigInt, true), new TableColumnDefinition(strings[9], TableColumnDefinition.typeBoolean, true), new TableColumnDefinition(strings[1], TableColumnDefinition.typeBoolean, true), new TableColumnDefinition(strings[10], TableColumnDefinition.typeDate, true)
        });
        PatchDbUtil.replaceForeignKey(strings[4], strings[6], strings[11], strings[1]);
        // The index covers strings[6], strings[9] and strings[10]; strings[0] and strings[1] are
        // left out.
        PatchDbUtil.createIndex(strings[4], strings[7], new String[] {
            strings[6], strings[9], strings[10]
        });
        // Four columns: boolean strings[6] plus strings[2], strings[12] and strings[5] as varchar
        // with length 100.
        PatchDbUtil.addColumns(strings[3], new TableColumnDefinition[] {
            new TableColumnDefinition(strings[6], TableColumnDefinition.typeBoolean, true), new TableColumnDefinition(strings[2], TableColumnDefinition.typeVarchar, 100, true), new TableColumnDefinition(strings[12], TableColumnDefinition.typeVarchar, 100, true), new TableColumnDefinition(strings[5], TableColumnDefinition.typeVarchar, 100, true)
        });
        PatchDbUtil.replaceForeignKey(strings[3], strings[6], strings[11], strings[1]);
        // This index covers only strings[6] and strings[2].
        PatchDbUtil.createIndex(strings[3], strings[7], new String[] {
            strings[6], strings[2]
        });
    }

    private static String strings[] = {
        decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare(""))
    };

    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        // Uses 0x57, the value decode applies at index 4.
        if(chars.length < 2)
            chars[0] ^= 0x57;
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
                key = 26;
                break;
            case 1:
                key = 108;
                break;
            case 2:
                key = 122;
                break;
            case 3:
                key = 123;
                break;
            default:
                key = 87;
                break;
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }
}
