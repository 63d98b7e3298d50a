/*
 * Adds three table links after logging strings[7]. Each link is a pair of PatchDbUtil calls with
 * identical arguments, deleteOrphanRows first and addForeignKeyConstraint second, so the cleanup
 * for a link always comes before its constraint. The first two pairs pass strings[2] in both the
 * second and fourth positions. The third pair passes strings[0] second and shares strings[1] in
 * the third position with the second pair.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;


public class Patch20040401
    implements DbSchemaPatch
{

    public Patch20040401()
    {
    }

    public void apply(ServerContext context)
        throws Exception
    {
        context.getPatchLogger().log(1, strings[7]);
        PatchDbUtil.deleteOrphanRows(strings[6], strings[2], strings[5], strings[2]);
        PatchDbUtil.addForeignKeyConstraint(strings[6], strings[2], strings[5], strings[2]);
        PatchDbUtil.deleteOrphanRows(strings[4], strings[2], strings[1], strings[2]);
        PatchDbUtil.addForeignKeyConstraint(strings[4], strings[2], strings[1], strings[2]);
        PatchDbUtil.deleteOrphanRows(strings[3], strings[0], strings[1], strings[2]);
        PatchDbUtil.addForeignKeyConstraint(strings[3], strings[0], strings[1], strings[2]);
    }

    private static String strings[] = {
        decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")),
        decode(prepare(""))
    };

    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        // Uses 0x78, the value decode applies at index 4.
        if(chars.length < 2)
            chars[0] ^= 0x78;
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
                key = 89;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 25;
                break;
            case 3:
                key = 113;
                break;
            default:
                key = 120;
                break;
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }

}
