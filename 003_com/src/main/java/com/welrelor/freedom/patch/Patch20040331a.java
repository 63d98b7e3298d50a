/*
 * Copies every row of three source tables, one table after another, into matching target tables,
 * after logging one message. apply takes each table name from the strings table. copyRows builds a
 * select and an insert by wrapping the table name in fixed fragments from the same table, then
 * feeds each selected row into the insert. The strings table is filled once at class load by
 * passing each literal through prepareChars and then decode.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;

import java.sql.ResultSet;

public class Patch20040331a implements Patch
{
	/**
	 * Indexes 0 and 1 wrap a table name to form the select, 2 and 3 wrap it to form the insert, 5
	 * is the log text, and 4, 6 and 7 are the table names.
	 */
	private static String[] strings = new String[] {
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
	};

	public void apply(ServerContext serverContext) throws Exception
	{
	    serverContext.getErrorLogger().logMessageAt(1, strings[5]);
	    // apply catches nothing, so an exception while copying one table stops the tables after
	    // it.
	    copyRows(strings[6]);
	    copyRows(strings[4]);
	    copyRows(strings[7]);
	}

	private void copyRows(String table) throws Exception
	{
	    // The flag is read once, before the loop: if it is already set, only the first row is
	    // copied, and a flag set during the loop is not seen.
	    boolean stopRequest = PatchDbUtil.stopRequested;
		NamedStatement ins = new NamedStatement(strings[2] + table + strings[3]);
        ResultSet rs = new SqlStatement(strings[0] + table + strings[1]).prepare().executeQuery();
        while (rs.next()) {
        	UpdateBinding ub = ins.prepare();
        	int pCol = 1;
        	// Four parameters are bound in this order: result columns 4, 6 and 7 as strings, then
        	// column 3 as a long, so the insert's placeholders must follow the same order.
        	ub.setString(pCol++, rs.getString(4));
        	ub.setString(pCol++, rs.getString(6));
        	ub.setString(pCol++, rs.getString(7));
        	ub.setLong(pCol++, rs.getLong(3));
        	ub.executeUpdate();
        	if (stopRequest) {
        	    break;
        	}
        }
	}

	// First step of decoding an obfuscated string constant.
	private static char[] prepareChars(java.lang.String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            // A one-character input is XORed here with the value decode uses at position 4, and
            // decode then XORs it again with its position-0 key.
            chars[0] ^= 0x3a;
        }
        return chars;
    }

    // Applies the rotating XOR key in place and interns the result.
    private static java.lang.String decode(char[] chars)
    {
        int length = chars.length;
        // The key byte is picked by position modulo 5, so positions 0 and 5 use 0x75 and position
        // 6 uses 0x57; since XOR is its own inverse, applying the same key twice gives back the
        // input.
        for (int i=0; i<length; i++) {
            switch (i % 5) {
            case 0: chars[i] ^= 0x75; break;
            case 1: chars[i] ^= 0x57; break;
            case 2: chars[i] ^= 0x58; break;
            case 3: chars[i] ^= 0x3b; break;
            case 4: chars[i] ^= 0x3a; break;
            }
        }
        return (new String(chars)).intern();
    }
}
