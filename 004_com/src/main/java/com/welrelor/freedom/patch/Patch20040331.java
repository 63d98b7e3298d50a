/*
 * Brings the schema forward in two phases: a block chosen by DatabaseDialect.getDialectCode() does
 * per-table work on five tables, then a fixed run of fifteen statements goes through runSqlFile.
 * All SQL text and names come from the static strings table, which decode fills once at class
 * load. No exception is caught, so a failure in any step stops apply and leaves the later steps
 * unrun.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20040331
    implements DbSchemaPatch
{

    public Patch20040331()
    {
    }

    /**
     * Builds a SimpleUpdate from the text, prepares it and executes it at once; each call prepares
     * a fresh statement.
     */
    private void runStatement(String sqlStr)
        throws Exception
    {
        SimpleUpdate su = new SimpleUpdate(sqlStr);
        RowCounter counter = su.prepareStatement();
        counter.execute();
    }

    private void runSqlFile(String sqlFile)
        throws Exception
    {
        // Prefixes the argument with strings[30] and runs the joined text as one update, so the
        // fifteen calls in apply differ only in their suffix.
        runStatement(strings[30] + sqlFile);
    }

    public void apply(ServerContext context)
        throws Exception
    {
        // With PatchDbUtil.stopEarly set, a matching branch does not break out, so the later
        // dialect tests still run, each calling getDialectCode() again.
        boolean single = PatchDbUtil.stopEarly;
        context.getPatchLogger().log(1, strings[2]);
        dialectSpecific:
        {
            if(DatabaseDialect.getDialectCode() == 4)
            {
                // Dialect 4 creates one single-column index on each of the five tables, all
                // passing strings[20] as the last argument.
                PatchDbUtil.createSingleColumnIndex(strings[26], strings[5], strings[20]);
                PatchDbUtil.createSingleColumnIndex(strings[14], strings[24], strings[20]);
                PatchDbUtil.createSingleColumnIndex(strings[15], strings[4], strings[20]);
                PatchDbUtil.createSingleColumnIndex(strings[9], strings[5], strings[20]);
                PatchDbUtil.createSingleColumnIndex(strings[18], strings[5], strings[20]);
                if(!single)
                    break dialectSpecific;
            }
            if(DatabaseDialect.getDialectCode() == 3)
            {
                // Dialects 3 and 0 both run executeForTable on the same five tables; the texts for
                // strings[26], strings[9] and strings[18] are shared, while strings[14] and
                // strings[15] get dialect-specific ones.
                PatchDbUtil.executeForTable(strings[26], strings[27]);
                PatchDbUtil.executeForTable(strings[14], strings[13]);
                PatchDbUtil.executeForTable(strings[15], strings[12]);
                PatchDbUtil.executeForTable(strings[9], strings[10]);
                PatchDbUtil.executeForTable(strings[18], strings[0]);
                if(!single)
                    break dialectSpecific;
            }
            if(DatabaseDialect.getDialectCode() == 0)
            {
                PatchDbUtil.executeForTable(strings[26], strings[27]);
                PatchDbUtil.executeForTable(strings[14], strings[23]);
                PatchDbUtil.executeForTable(strings[15], strings[19]);
                PatchDbUtil.executeForTable(strings[9], strings[10]);
                PatchDbUtil.executeForTable(strings[18], strings[0]);
            }
        }
        // Runs whichever branch matched, or none; an unmatched dialect code only skips the
        // per-table work.
        runSqlFile(strings[11]);
        runSqlFile(strings[29]);
        runSqlFile(strings[25]);
        runSqlFile(strings[7]);
        runSqlFile(strings[24]);
        runSqlFile(strings[28]);
        runSqlFile(strings[22]);
        runSqlFile(strings[16]);
        runSqlFile(strings[6]);
        runSqlFile(strings[4]);
        runSqlFile(strings[21]);
        runSqlFile(strings[17]);
        runSqlFile(strings[1]);
        runSqlFile(strings[3]);
        runSqlFile(strings[8]);
    }

    private static String[] strings = {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
    };

    /**
     * For texts shorter than two characters the first character is XORed with 0x36, the same value
     * decode uses at positions 4, 9 and so on, before decode applies its own key to index 0.
     */
    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 0x36;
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
            // The key repeats every five characters: i = 7 gives 7 % 5 = 2 and so key 67, as for i
            // = 2 and i = 12.
            switch(i % 5)
            {
            case 0:
                key = 80;
                break;
            case 1:
                key = 66;
                break;
            case 2:
                key = 67;
                break;
            case 3:
                key = 83;
                break;
            default:
                key = 54;
                break;
            }
            chars[i] = (char)(c ^ key);
        }
        // The array is overwritten in place; interning makes equal results share one String
        // instance.
        return new String(chars).intern();
    }
}
