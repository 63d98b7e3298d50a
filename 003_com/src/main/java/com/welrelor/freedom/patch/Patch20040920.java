/*
 * Data patch that lowercases a path column. It scans every row and records the id and the
 * lowercased path of each row whose path changes under toLowerCase. It then writes each recorded
 * path back with a named update keyed by id. Collecting into a map first means all reads finish
 * before any write starts. The HashMap keeps no order, so the updates run in no particular order.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Patch20040920
    implements Patch
{

    public void apply(ServerContext context)
        throws Exception
    {
        // Copied once, so both loops stop early only if a stop was already requested when apply
        // started.
        boolean stopRequested = PatchDbUtil.stopRequested;
        context.getErrorLogger().log(1, strings[2] + getClass().getName() + strings[1]);
        Map ids = new HashMap();
        SqlStatement select = new SqlStatement(strings[0]);
        NamedStatement update = new NamedStatement(strings[3]);
        ResultSet rs = select.newQuery().executeQuery2();
        while (rs.next())
        {
            long oid = rs.getLong(1);
            String path = rs.getString(2);
            // Paths that toLowerCase leaves unchanged are skipped; "docs/a" is left alone, while
            // "Docs/A" is recorded as "docs/a".
            if (!path.toLowerCase().equals(path))
                ids.put(new Long(oid), path.toLowerCase());
            if (stopRequested)
                break;
        }
        for (Iterator iter = ids.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            Long oid = (Long)entry.getKey();
            String path = (String)entry.getValue();
            UpdateBinding b = update.newUpdate();
            // Parameter 1 is the lowercased path and parameter 2 is the row id.
            b.setString(1, path);
            b.setLong(2, oid.longValue());
            b.executeUpdate2();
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
            // Only arrays shorter than two chars get this XOR on their first char.
            charArray[0] = (char)(charArray[0] ^ 0x5);
        }
        return charArray;
    }
    // Reverses the XOR scrambling of the string table entries
    private static String decode(char[] value) {
        final char[] charArray = value;
        // For example, index 11 has remainder 1 and is XORed with 75.
        for(int i = 0, n = charArray.length; i < n; ++i) {
            final char[] array = charArray;
            final int n2 = i;
            int key;
            switch (i % 5) {
                case 0: key = 119; break;
                case 1: key = 75; break;
                case 2: key = 60; break;
                case 3: key = 63; break;
                default: key = 5; break;
            }
            array[n2] = (char)(array[n2] ^ key);
        }
        return new String(charArray).intern();
    }
}
