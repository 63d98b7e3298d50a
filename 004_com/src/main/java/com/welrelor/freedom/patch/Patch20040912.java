/*
 * Logs the class name between two table strings, then asks PatchDbUtil.modifyColumns to give two
 * columns of one table new types.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040912 implements DbSchemaPatch
{

    public void apply(ServerContext ctx) throws Exception
    {
        ctx.getRegistry().log(1, strings[4]
                + this.getClass().getName() + strings[3]);
        // strings[2] is the table argument; strings[0] gets the date type and strings[1] the
        // big-integer type, passed in this order.
        PatchDbUtil.modifyColumns(
                strings[2],
                new TableColumnDefinition[] {
                    new TableColumnDefinition(strings[0], TableColumnDefinition.typeDate)
                    ,new TableColumnDefinition(strings[1], TableColumnDefinition.typeBigInt)
                }
        );
    }

    private static char[] toChars(String passage){
       char[] chars = passage.toCharArray();
       if(chars.length<2)chars[0]^='b';
       return chars;
    }
    // XOR-decodes an entry of the string table
    private static String decode(char[] cs){
       // XORs each char with a key chosen by its index modulo 5, in place, and interns the result.
       for(int i=0,length=(cs).length;length>i;i++)
          cs[i]^=i%5==0?19:i%5==1?'X':i%5==2?'+':i%5==3?'\t':'b';
       return new String(cs).intern();
    }
    private static String[] strings={
       decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
    };
}
