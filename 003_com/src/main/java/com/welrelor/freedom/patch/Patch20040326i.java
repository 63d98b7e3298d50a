/*
 * Applies a schema patch by walking a fixed list of tables in order. Most tables get four
 * statements from runForTable; some then have named foreign keys dropped, missing records copied
 * from a table handled earlier, and a foreign key added to it. recreateTable does the copy and add
 * steps against the fixed pair strings[1]/strings[2]. The last four tables skip runForTable and
 * get only drops and recreateTable, and one final foreign key is dropped by itself. At the end,
 * when TNode.enabled is set, apply overwrites the shared PatchDbUtil.stopRequested flag.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.oldutil.TNode;

public class Patch20040326i
    implements DbSchemaPatch
{
    

    /**
     * Runs copyMissingRecords and then addForeignKey with the same four arguments, so the key is
     * added only after the copy step has finished.
     */
    private void recreateTable(String tableName) throws Exception
    {
	PatchDbUtil.copyMissingRecords(tableName, Patch20040326i.strings[1], Patch20040326i.strings[2], Patch20040326i.strings[0]);
	PatchDbUtil.addForeignKey(tableName, Patch20040326i.strings[1], Patch20040326i.strings[2], Patch20040326i.strings[0]);
    }

    /**
     * Runs four statements, each made as strings[9] + table + fragment + table + fragment; a
     * failure throws and stops apply.
     */
    private void runForTable(String tableName) throws Exception
    {
	
	PatchDbUtil.execute(Patch20040326i.strings[9]+tableName+Patch20040326i.strings[11]+tableName+Patch20040326i.strings[4]);
	PatchDbUtil.execute(Patch20040326i.strings[9]+tableName+Patch20040326i.strings[5]+tableName+Patch20040326i.strings[6]);
	PatchDbUtil.execute(Patch20040326i.strings[9]+tableName+Patch20040326i.strings[3]+tableName+Patch20040326i.strings[7]);
	PatchDbUtil.execute(Patch20040326i.strings[9]+tableName+Patch20040326i.strings[10]+tableName+Patch20040326i.strings[8]);
    }

    public void apply(ServerContext serverContext) throws Exception
    {

	// The stop flag is read once here and used only at the end of apply.
	boolean unwindow = PatchDbUtil.stopRequested; 

	serverContext.getErrorLogger().log(1, Patch20040326i.strings[15]);

	// Each parent table is set up before the tables that copy from it. The third argument to
	// copyMissingRecords is always a table handled earlier: 23 then 28 then 31, 33 then 21, 24
	// then 32, 46 then 35 and 20, 44 then 26.
	runForTable(Patch20040326i.strings[23]);
	recreateTable(Patch20040326i.strings[23]);
	
	runForTable(Patch20040326i.strings[28]);
	// The foreign keys are dropped before the copy and the new key, so existing constraints are
	// gone before records are copied and the key is added.
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[28], Patch20040326i.strings[19]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[28], Patch20040326i.strings[43]);
	PatchDbUtil.copyMissingRecords(Patch20040326i.strings[28], Patch20040326i.strings[16], Patch20040326i.strings[23], Patch20040326i.strings[0]);
	PatchDbUtil.addForeignKey(Patch20040326i.strings[28], Patch20040326i.strings[16], Patch20040326i.strings[23], Patch20040326i.strings[0]);
	
	runForTable(Patch20040326i.strings[31]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[31], Patch20040326i.strings[39]);
	PatchDbUtil.copyMissingRecords(Patch20040326i.strings[31], Patch20040326i.strings[16], Patch20040326i.strings[28], Patch20040326i.strings[0]);
	PatchDbUtil.addForeignKey(Patch20040326i.strings[31], Patch20040326i.strings[16], Patch20040326i.strings[28], Patch20040326i.strings[0]);
	
	runForTable(Patch20040326i.strings[33]);
	recreateTable(Patch20040326i.strings[33]);

	runForTable(Patch20040326i.strings[21]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[21], Patch20040326i.strings[22]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[21], Patch20040326i.strings[27]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[21], Patch20040326i.strings[42]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[21], Patch20040326i.strings[45]);
	PatchDbUtil.copyMissingRecords(Patch20040326i.strings[21], Patch20040326i.strings[16], Patch20040326i.strings[33], Patch20040326i.strings[0]);
	PatchDbUtil.addForeignKey(Patch20040326i.strings[21], Patch20040326i.strings[16], Patch20040326i.strings[33], Patch20040326i.strings[0]);
	
	runForTable(Patch20040326i.strings[24]);
	recreateTable(Patch20040326i.strings[24]);

	runForTable(Patch20040326i.strings[32]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[32], Patch20040326i.strings[34]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[32], Patch20040326i.strings[37]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[32], Patch20040326i.strings[40]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[32], Patch20040326i.strings[36]);
	PatchDbUtil.copyMissingRecords(Patch20040326i.strings[32], Patch20040326i.strings[16], Patch20040326i.strings[24], Patch20040326i.strings[0]);
	PatchDbUtil.addForeignKey(Patch20040326i.strings[32], Patch20040326i.strings[16], Patch20040326i.strings[24], Patch20040326i.strings[0]);
	
	runForTable(Patch20040326i.strings[46]);
	recreateTable(Patch20040326i.strings[46]);

	runForTable(Patch20040326i.strings[35]);
	// Two tables, strings[35] and strings[20], both copy from strings[46] without dropping any
	// keys first.
	PatchDbUtil.copyMissingRecords(Patch20040326i.strings[35], Patch20040326i.strings[16], Patch20040326i.strings[46], Patch20040326i.strings[0]);
	PatchDbUtil.addForeignKey(Patch20040326i.strings[35], Patch20040326i.strings[16], Patch20040326i.strings[46], Patch20040326i.strings[0]);

	runForTable(Patch20040326i.strings[20]);
	PatchDbUtil.copyMissingRecords(Patch20040326i.strings[20], Patch20040326i.strings[16], Patch20040326i.strings[46], Patch20040326i.strings[0]);
	PatchDbUtil.addForeignKey(Patch20040326i.strings[20], Patch20040326i.strings[16], Patch20040326i.strings[46], Patch20040326i.strings[0]);
	
	runForTable(Patch20040326i.strings[44]);
	recreateTable(Patch20040326i.strings[44]);
	
	runForTable(Patch20040326i.strings[26]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[26], Patch20040326i.strings[14]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[26], Patch20040326i.strings[12]);
	PatchDbUtil.copyMissingRecords(Patch20040326i.strings[26], Patch20040326i.strings[16], Patch20040326i.strings[44], Patch20040326i.strings[0]);
	PatchDbUtil.addForeignKey(Patch20040326i.strings[26], Patch20040326i.strings[16], Patch20040326i.strings[44], Patch20040326i.strings[0]);
	
	// From here on, tables get no runForTable call; each one's keys, starting with strings[1], are
	// dropped before recreateTable re-adds against strings[1]/strings[2].
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[41], Patch20040326i.strings[1]);
	recreateTable(Patch20040326i.strings[41]);

	PatchDbUtil.dropForeignKey(Patch20040326i.strings[13], Patch20040326i.strings[1]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[13], Patch20040326i.strings[18]);
	recreateTable(Patch20040326i.strings[13]);
	
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[25], Patch20040326i.strings[1]);
	recreateTable(Patch20040326i.strings[25]);
	
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[17], Patch20040326i.strings[1]);
	PatchDbUtil.dropForeignKey(Patch20040326i.strings[17], Patch20040326i.strings[30]);
	recreateTable(Patch20040326i.strings[17]);

        // Only a drop, with no copy or re-add for this table.
        PatchDbUtil.dropForeignKey(Patch20040326i.strings[38], Patch20040326i.strings[29]);

        // This changes the shared flag for later code: if it was false when apply started it
        // becomes true, and if it was true it becomes false. Patch20040326h reads this flag and
        // stops its loops after one pass when it is set.
        if (TNode.enabled)
        {
            PatchDbUtil.stopRequested = !unwindow;
        }
    }

    // decoding of the string table

    private static char[] toXorChars(String s)
    {
    	char[] chars = s.toCharArray();
    	// A one-character input has its first character XORed with 0x20 before xorDecode; longer
    	// inputs pass through unchanged.
    	if (chars.length < 2)
    		chars[0] ^= 0x20;
    	return chars;
    }

    private static String xorDecode(char[] chars)
    {
        for(int i = 0, len = chars.length; i < len; i++)
        {
            // The key cycles by index mod 5 over 0x57, 0x14, 0x18, 0x18, 0x20, so index 5 uses
            // 0x57 again; applying it twice restores the input.
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 0x57: (i % 5 == 1 ? 0x14: (i % 5 == 2 ? 0x18: (i % 5 == 3 ? 0x18: 0x20)))));
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Decoded once during class initialization; apply and its helpers use these only by index.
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
