/*
 * Changes the schema through PatchDbUtil helpers after logging the class name. Two statements run
 * unconditionally. The dialect code then chooses between dropping a constraint and running
 * strings[9] against strings[0]. Two foreign-key replacements follow; the second takes as its
 * first argument the string passed third to the first one.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;

/**
 * Runs schema statements; for dialect code 4 a constraint is dropped,
 * otherwise a table statement is executed. Then two foreign keys are replaced.
 */
public class Patch20040912d implements DbSchemaPatch
{
    public void apply(ServerContext ctx) throws Exception
    {
        ctx.getRegistry().log(1, strings[8]
                + this.getClass().getName() + strings[3]);

        RuntimeContext.getProvider();

        // These run before the dialect check, strings[7] first and then strings[6].
        PatchDbUtil.execute(strings[7]);
        PatchDbUtil.execute(strings[6]);

        // Only code 4 takes the drop path; every other code goes to executeForTable.
        if (DatabaseDialect.getDialectCode() == 4)
        {
            PatchDbUtil.dropConstraintFromSchema(strings[0], strings[1], strings[2]);

            // With stopEarly set, strings[9] also runs after the drop, so both paths execute it.
            if (PatchDbUtil.stopEarly)
            {
                PatchDbUtil.executeForTable(strings[0], strings[9]);
            }
        }
        else
        {
            PatchDbUtil.executeForTable(strings[0], strings[9]);
        }

        // strings[2] is the last argument here, in the next replacement and in the drop above.
        PatchDbUtil.replaceForeignKey(
                strings[0],
                strings[4],
                strings[5],
                strings[2]
        );

        PatchDbUtil.replaceForeignKey(
                strings[5],
                strings[10],
                strings[1],
                strings[2]
        );
    }

    private static char[] toChars(String passage){
       char[] chars = passage.toCharArray();
       if(chars.length<2)chars[0]^='r';
       return chars;
    }
    // XOR-decodes an entry of the string table
    private static String decode(char[] cs){
       for(int i=0,length=(cs).length;length>i;i++)
          cs[i]^=i%5==0?'\017':i%5==1?'\034':i%5==2?'$':i%5==3?'\003':'r';
       return new String(cs).intern();
    }
    private static String[] strings={
       decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
    };
}
