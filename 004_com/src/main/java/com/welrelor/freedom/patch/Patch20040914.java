/*
 * Adds three columns to the strings[3] table, two boolean and one date, each passing the extra
 * true flag. It then replaces a foreign key on that table. The key call reuses strings[0], the
 * name given to the second new column, so it runs only after addColumns has created that column.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040914 implements DbSchemaPatch
{

    public void apply(ServerContext ctx) throws Exception
    {
        ctx.getRegistry().log(1, strings[4]
                + this.getClass().getName() + strings[5]);

        PatchDbUtil.addColumns(
                strings[3],     // Table
                new TableColumnDefinition[] {
                    new TableColumnDefinition(strings[1], TableColumnDefinition.typeBoolean, true)
                    ,new TableColumnDefinition(strings[0], TableColumnDefinition.typeBoolean, true)
                    ,new TableColumnDefinition(strings[2], TableColumnDefinition.typeDate, true)
                }
        );
        // The arguments are the table, the reused column strings[0], strings[7] and strings[6],
        // passed in that order.
        PatchDbUtil.replaceForeignKey(strings[3], strings[0], strings[7], strings[6]);
    }

    private static char[] toChars(String passage){
       char[] chars = passage.toCharArray();
       if(chars.length<2)chars[0]^='a';
       return chars;
    }
    // XOR-decodes an entry of the string table
    private static String decode(char[] cs){
       for(int i=0,length=(cs).length;length>i;i++)
          cs[i]^=i%5==0?'v':i%5==1?'4':i%5==2?'\022':i%5==3?'p':'a';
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
    };
}
