/*
 * Logs the class name, then asks PatchDbUtil.modifyColumns to retype three columns of one table:
 * one as boolean and two as text.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040912a implements DbSchemaPatch
{

    public void apply(ServerContext ctx) throws Exception
    {
        ctx.getRegistry().log(1, strings[3]
                + this.getClass().getName() + strings[4]);
        // strings[2] is the table argument; the definitions are passed in the order strings[1],
        // strings[0], strings[5], which is not the order of the string table.
        PatchDbUtil.modifyColumns(
                strings[2],
                new TableColumnDefinition[] {
                    new TableColumnDefinition(strings[1], TableColumnDefinition.typeBoolean)
                    ,new TableColumnDefinition(strings[0], TableColumnDefinition.typeText)
                    ,new TableColumnDefinition(strings[5], TableColumnDefinition.typeText)
                }
        );
    }

    private static char[] toChars(String passage){
       char[] chars = passage.toCharArray();
       if(chars.length<2)chars[0]^='S';
       return chars;
    }
    // XOR-decodes an entry of the string table
    private static String decode(char[] cs){
       for(int i=0,length=(cs).length;length>i;i++)
          cs[i]^=i%5==0?10:i%5==1?']':i%5==2?28:i%5==3?'/':'S';
       return new String(cs).intern();
    }
    /**
     * Six entries, decoded once at class load; index 5 is read only by the last column definition.
     */
    private static String[] strings={
       decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
    };
}
