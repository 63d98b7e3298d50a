/*
 * Copies data selected by a query into an insert, once for each of three type strings. copyRows
 * splices the type between fixed pieces of the strings table to build a matching query and insert,
 * then walks the result set and inserts one row per result. apply logs first and then calls
 * copyRows for strings[3], strings[2] and strings[0] in that order.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;

public class Patch20040331a
    implements ContextPatch
{

    private void copyRows(String type)
        throws Exception
    {
        boolean single = PatchDbUtil.stopEarly;
        // The insert and the query are built from the same type, so each type's pair stays
        // matched; the insert is prepared anew for every result row.
        SimpleUpdate ins = new SimpleUpdate(strings[7] + type + strings[4]);
        SimpleQuery query = new SimpleQuery(strings[5] + type + strings[6]);
        for(ResultSet rs = query.prepareStatement().executeQuery(); rs.next();)
        {
            RowCounter counter = ins.prepareStatement();
            int offset = 1;
            // offset advances after each bind, so parameter 1 gets result column 4, parameters 2
            // and 3 get columns 6 and 7, and parameter 4 gets column 3 as a long.
            counter.setString(offset++, rs.getString(4));
            counter.setString(offset++, rs.getString(6));
            counter.setString(offset++, rs.getString(7));
            counter.setLong(offset++, rs.getLong(3));
            counter.execute();
            // In stopEarly mode only the first result row of each type is copied; an empty result
            // inserts nothing.
            if(single)
                break;
        }
    }

    public void apply(ServerContext context)
        throws Exception
    {
        context.getPatchLogger().log(1, strings[1]);
        copyRows(strings[3]);
        copyRows(strings[2]);
        copyRows(strings[0]);
    }

    private static String[] strings = {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
    };

    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        // Uses 0x69, the same value decode applies at index 4.
        if(chars.length < 2)
            chars[0] ^= 0x69;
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
                key = 84;
                break;
            case 1:
                key = 96;
                break;
            case 2:
                key = 88;
                break;
            case 3:
                key = 34;
                break;
            default:
                key = 105;
                break;
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }

}
