/*
 * Builds two tables, each followed by a foreign key replacement and an index, after logging one
 * message. Every table, column and key name comes from the strings table. Both tables have
 * strings[10] as their first column, and both replaceForeignKey calls tie that column to
 * strings[0] and strings[4]. Both createIndex calls pass strings[5] as their second argument, on
 * different tables.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20040412 implements DbSchemaPatch
{
	private static String[] strings = new String[] {
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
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
	    serverContext.getErrorLogger().logMessageAt(1, strings[1]);
	    // Five columns, all with true as the last constructor argument: three of dateType, one of
	    // longType and one of timestampType.
	    PatchDbUtil.createTable(strings[12], new TableColumnDefinition[] {
	        new TableColumnDefinition(strings[10], TableColumnDefinition.dateType, true),
	        new TableColumnDefinition(strings[3], TableColumnDefinition.longType, true),
	        new TableColumnDefinition(strings[11], TableColumnDefinition.dateType, true),
	        new TableColumnDefinition(strings[4], TableColumnDefinition.dateType, true),
	        new TableColumnDefinition(strings[7], TableColumnDefinition.timestampType, true),
	    });
	    // Comes after createTable, since it names a column of the table just created.
	    PatchDbUtil.replaceForeignKey(strings[12], strings[10], strings[0], strings[4]);
	    // A composite index on strings[10], strings[11] and strings[7], in that order; the column
	    // order decides which lookups the index can serve.
	    PatchDbUtil.createIndex(strings[12], strings[5], new String[] {strings[10], strings[11], strings[7]});

	    // Three of this table's four columns are varcharType with length 100, passed as the third
	    // constructor argument.
	    PatchDbUtil.createTable(strings[9], new TableColumnDefinition[] {
	        new TableColumnDefinition(strings[10], TableColumnDefinition.dateType, true),
	        new TableColumnDefinition(strings[2], TableColumnDefinition.varcharType, 100, true),
	        new TableColumnDefinition(strings[6], TableColumnDefinition.varcharType, 100, true),
	        new TableColumnDefinition(strings[8], TableColumnDefinition.varcharType, 100, true),
	    });
	    PatchDbUtil.replaceForeignKey(strings[9], strings[10], strings[0], strings[4]);
	    // A two-column index, on strings[10] first and then strings[2].
	    PatchDbUtil.createIndex(strings[9], strings[5], new String[] {strings[10], strings[2]});
	}

	// First step of decoding an obfuscated string constant.
	private static char[] prepareChars(java.lang.String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            // A one-character input is XORed here with the value decode uses at position 4, and
            // decode then XORs it with its position-0 key.
            chars[0] ^= 0x7c;
        }
        return chars;
    }

    // Applies the rotating XOR key in place and interns the result.
    private static java.lang.String decode(char[] chars)
    {
        int length = chars.length;
        for (int i=0; i<length; i++) {
            // Position 0 uses 0x56 and position 10 uses it again, so the key cycles every five
            // characters.
            switch (i % 5) {
            case 0: chars[i] ^= 0x56; break;
            case 1: chars[i] ^= 0x6c; break;
            case 2: chars[i] ^= 0x58; break;
            case 3: chars[i] ^= 0x4; break;
            case 4: chars[i] ^= 0x7c; break;
            }
        }
        return (new String(chars)).intern();
    }
}
