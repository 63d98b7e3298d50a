/*
 * Data patch that copies values row by row from a select into a named update. The second and third
 * selected columns become update parameters 1 and 2, and the first, the id, becomes parameter 3.
 * Each row is written as soon as it is read, while the select's result set is still open.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;

import java.sql.ResultSet;

public class Patch20040914c
    implements Patch
{

    public void apply(ServerContext context)
        throws Exception
    {
        // This is read once at the start, so the loop ends early only if a stop was already
        // requested then.
        boolean stopRequested = PatchDbUtil.stopRequested;
        context.getErrorLogger().log(1, strings[1] + getClass().getName() + strings[0]);
        SqlStatement select = new SqlStatement(strings[3]);
        NamedStatement update = new NamedStatement(strings[2]);
        ResultSet rs = select.newQuery().executeQuery2();
        while (rs.next())
        {
            long oid = rs.getLong(1);
            String path = rs.getString(2);
            String mlText = rs.getString(3);
            // The binding order must match the update statement: path, then text, then the id.
            UpdateBinding b = update.newUpdate();
            b.setString(1, path);
            b.setString(2, mlText);
            b.setLong(3, oid);
            b.executeUpdate2();
            // The check runs after the write, so the current row is always updated before an early
            // stop.
            if (stopRequested)
                break;
        }
    }
    private static String[] strings = {
        // #0 
    decode(prepare("")),
    // #1 
    decode(prepare("")),
    // #2 
    decode(prepare("")),
    // #3 
    decode(prepare("")),
    };
    private static char[] prepare(String value) {
        final char[] charArray = value.toCharArray();
        if(charArray.length < 2) {
            // A value shorter than two chars has its first char XORed here.
            charArray[0] = (char)(charArray[0] ^ 0x6a);
        }
        return charArray;
    }
    // Reverses the XOR scrambling of the string table entries
    private static String decode(char[] value) {
        final char[] charArray = value;
        // For example, index 3 has remainder 3 and uses 63.
        for(int i = 0, n = charArray.length; i < n; ++i) {
            final char[] array = charArray;
            final int n2 = i;
            int key;
            switch (i % 5) {
                case 0: key = 102; break;
                case 1: key = 109; break;
                case 2: key = 4; break;
                case 3: key = 63; break;
                default: key = 106; break;
            }
            array[n2] = (char)(array[n2] ^ key);
        }
        return new String(charArray).intern();
    }
}
