/*
 * Data patch that, for each row of a select, looks up the row's second value with another query.
 * When that lookup finds no row, it runs a named update keyed by the row's first value. One lookup
 * is issued per selected row while the outer result set stays open, and each lookup result set is
 * closed before the next row.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;

import java.sql.ResultSet;

public class Patch20040920a
    implements Patch
{

    public void apply(ServerContext context)
        throws Exception
    {
        // Taken once, so the loop stops early only if a stop was already requested at the start.
        boolean stopRequested = PatchDbUtil.stopRequested;
        context.getErrorLogger().log(1, strings[0] + getClass().getName() + strings[3]);
        NamedStatement update = new NamedStatement(strings[1]);
        SqlStatement select = new SqlStatement(strings[2]);
        SqlStatement lookup = new SqlStatement(strings[4]);
        ResultSet rs = select.newQuery().executeQuery2();
        while (rs.next())
        {
            long logVid = rs.getLong(1);
            long logPvid = rs.getLong(2);
            // A fresh query is built for each row, with the pvid bound as parameter 1.
            ResultSetQuery exists = lookup.newQuery();
            exists.setLong(1, logPvid);
            ResultSet logRs = exists.executeQuery2();
            // Only an empty lookup result triggers the update; a single matching row is enough to
            // skip it. For example, a pvid of 12 with no match updates the row whose vid was read.
            if (!logRs.next())
            {
                UpdateBinding b = update.newUpdate();
                b.setLong(1, logVid);
                b.executeUpdate2();
            }
            // This is closed on both branches, so each per-row lookup releases its result set
            // before the next row.
            logRs.close();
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
    // #4 
    decode(prepare("")),
    };
    private static char[] prepare(String value) {
        final char[] charArray = value.toCharArray();
        if(charArray.length < 2) {
            // A value shorter than two chars has its first char XORed here before decode.
            charArray[0] = (char)(charArray[0] ^ 0x23);
        }
        return charArray;
    }
    // Reverses the XOR scrambling of the string table entries
    private static String decode(char[] value) {
        final char[] charArray = value;
        // For example, index 7 has remainder 2 and is XORed with 109.
        for(int i = 0, n = charArray.length; i < n; ++i) {
            final char[] array = charArray;
            final int n2 = i;
            int key;
            switch (i % 5) {
                case 0: key = 71; break;
                case 1: key = 114; break;
                case 2: key = 109; break;
                case 3: key = 75; break;
                default: key = 35; break;
            }
            array[n2] = (char)(array[n2] ^ key);
        }
        return new String(charArray).intern();
    }
}
