/*
 * Changes five columns with a statement form chosen by DatabaseType.getType(), then runs fifteen
 * statements, each strings[0] + fragment. Type 4 uses convertColumn with a shared third argument,
 * types 3 and 0 use alterColumn, and type 1 uses modifyColumn. Every branch takes the same five
 * first arguments (strings 13, 1, 16, 29, 26) in the same order. Any other type changes no columns
 * and only runs the prefixed statements.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20040331
    implements DbSchemaPatch
{

    /**
     * Prepares and runs the text as an update; exceptions propagate and stop apply.
     */
    private void execute(String sql) throws Exception
    {
        new NamedStatement(sql).prepare().executeUpdate2();
    }

    /**
     * Every fix is sent with the same leading fragment strings[0].
     */
    private void runPrefixed(String tofix) throws Exception
    {
        execute(strings[0]+tofix);
    }

    public void apply(ServerContext serverContext) throws Exception
    {

        // Read once; when it is false, each matching branch exits the labelled block.
        boolean unwindow = PatchDbUtil.stopRequested; 

        serverContext.getErrorLogger().log(1, Patch20040331.strings[7]);

        // statements depend on the database type
        dbSpecific:
        {
            // Type 4 converts each column using the same third argument, strings[9].
            if (DatabaseType.getType() == 4)
            {
                PatchDbUtil.convertColumn(Patch20040331.strings[13], Patch20040331.strings[31], Patch20040331.strings[9]);
                PatchDbUtil.convertColumn(Patch20040331.strings[1], Patch20040331.strings[27], Patch20040331.strings[9]);
                PatchDbUtil.convertColumn(Patch20040331.strings[16], Patch20040331.strings[2], Patch20040331.strings[9]);
                PatchDbUtil.convertColumn(Patch20040331.strings[29], Patch20040331.strings[31], Patch20040331.strings[9]);
                PatchDbUtil.convertColumn(Patch20040331.strings[26], Patch20040331.strings[31], Patch20040331.strings[9]);
                // This skips the later type checks; when the flag is set, they are still
                // evaluated, and their bodies run only if getType returns a matching value.
                if (!unwindow) 
                    break dbSpecific;
            }
            // Types 3 and 0 differ only for the second and third columns: strings[10] and
            // strings[23] here, versus strings[17] and strings[22] for type 0.
            if (DatabaseType.getType() == 3)
            {
                PatchDbUtil.alterColumn(Patch20040331.strings[13], Patch20040331.strings[18]);
                PatchDbUtil.alterColumn(Patch20040331.strings[1], Patch20040331.strings[10]);
                PatchDbUtil.alterColumn(Patch20040331.strings[16], Patch20040331.strings[23]);
                PatchDbUtil.alterColumn(Patch20040331.strings[29], Patch20040331.strings[35]);
                PatchDbUtil.alterColumn(Patch20040331.strings[26], Patch20040331.strings[21]);
                if (!unwindow) 
                    break dbSpecific;
            }
            if (DatabaseType.getType() == 0)
            {
                PatchDbUtil.alterColumn(Patch20040331.strings[13], Patch20040331.strings[18]);
                PatchDbUtil.alterColumn(Patch20040331.strings[1], Patch20040331.strings[17]);
                PatchDbUtil.alterColumn(Patch20040331.strings[16], Patch20040331.strings[22]);
                PatchDbUtil.alterColumn(Patch20040331.strings[29], Patch20040331.strings[35]);
                PatchDbUtil.alterColumn(Patch20040331.strings[26], Patch20040331.strings[21]);
                if (!unwindow) 
                    break dbSpecific;
            }
            // This is the last check, so it needs no break.
            if (DatabaseType.getType() == 1)
            {
                PatchDbUtil.modifyColumn(Patch20040331.strings[13], Patch20040331.strings[6]);
                PatchDbUtil.modifyColumn(Patch20040331.strings[1], Patch20040331.strings[11]);
                PatchDbUtil.modifyColumn(Patch20040331.strings[16], Patch20040331.strings[32]);
                PatchDbUtil.modifyColumn(Patch20040331.strings[29], Patch20040331.strings[4]);
                PatchDbUtil.modifyColumn(Patch20040331.strings[26], Patch20040331.strings[25]);
            }
        }

        // These run for every database type, in this fixed order, after the type-specific column
        // changes.
        runPrefixed(Patch20040331.strings[34]);
        runPrefixed(Patch20040331.strings[24]);
        runPrefixed(Patch20040331.strings[5]);
        runPrefixed(Patch20040331.strings[15]);
        runPrefixed(Patch20040331.strings[27]);
        runPrefixed(Patch20040331.strings[8]);
        runPrefixed(Patch20040331.strings[33]);
        runPrefixed(Patch20040331.strings[19]);
        runPrefixed(Patch20040331.strings[14]);
        runPrefixed(Patch20040331.strings[2]);
        runPrefixed(Patch20040331.strings[20]);
        runPrefixed(Patch20040331.strings[3]);
        runPrefixed(Patch20040331.strings[12]);
        runPrefixed(Patch20040331.strings[28]);
        runPrefixed(Patch20040331.strings[30]);
    }

    // decoding of the string table

    private static char[] toXorChars(String s)
    {
    	char[] chars = s.toCharArray();
    	// A one-character input has its first character XORed with 0x29 before xorDecode; longer
    	// inputs pass through unchanged.
    	if (chars.length < 2)
    		chars[0] ^= 0x29;
    	return chars;
    }

    private static String xorDecode(char[] chars)
    {
        for(int i = 0, len = chars.length; i < len; i++)
        {
            // The key cycles by index mod 5 over 0x48, 0x26, 0x28, 0x44, 0x29; XOR with the same
            // key reverses itself.
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 0x48: (i % 5 == 1 ? 0x26: (i % 5 == 2 ? 0x28: (i % 5 == 3 ? 0x44: 0x29)))));
        }
        return new String(chars).intern();
    }

    /**
     * Decoded once when the class initializes; entries are referenced only by index.
     */
    private static String[] strings = {
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    };
}
