/*
 * Logs the class name, then adds fourteen columns to the one table given by strings[6] in a single
 * PatchDbUtil.addColumns call. Every entry of the seventeen-string table is used.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040912b implements DbSchemaPatch
{

    /**
     * The definitions differ only by type and trailing arguments. The first carries two true
     * flags, the next seven carry one, and the last six carry none. The four varchar columns
     * strings[3], strings[2], strings[15] and strings[13] each pass a length of 255 before any
     * flag.
     */
    public void apply(ServerContext ctx) throws Exception {
        ctx.getRegistry().log(1, strings[10]
                + this.getClass().getName() + strings[11]);
        // Add columns
        PatchDbUtil.addColumns(
                strings[6],   // table
                new TableColumnDefinition[] {
                    new TableColumnDefinition(strings[1], TableColumnDefinition.typeBoolean, true, true)
                    ,new TableColumnDefinition(strings[7], TableColumnDefinition.typeBigInt, true)
                    ,new TableColumnDefinition(strings[0], TableColumnDefinition.typeBoolean, true)
                    ,new TableColumnDefinition(strings[12], TableColumnDefinition.typeBoolean, true)
                    ,new TableColumnDefinition(strings[4], TableColumnDefinition.typeDate, true)
                    ,new TableColumnDefinition(strings[3], TableColumnDefinition.typeVarchar, 255, true)
                    ,new TableColumnDefinition(strings[5], TableColumnDefinition.typeDate, true)
                    ,new TableColumnDefinition(strings[16], TableColumnDefinition.typeDate, true)
                    ,new TableColumnDefinition(strings[2], TableColumnDefinition.typeVarchar, 255)
                    ,new TableColumnDefinition(strings[15], TableColumnDefinition.typeVarchar, 255)
                    ,new TableColumnDefinition(strings[14], TableColumnDefinition.typeDate)
                    ,new TableColumnDefinition(strings[13], TableColumnDefinition.typeVarchar, 255)
                    ,new TableColumnDefinition(strings[9], TableColumnDefinition.typeDate)
                    ,new TableColumnDefinition(strings[8], TableColumnDefinition.typeBigInt)
                }
        );
    }

    private static char[] toChars(String passage){
       char[] chars = passage.toCharArray();
       if(chars.length<2)chars[0]^='F';
       return chars;
    }
    // XOR-decodes an entry of the string table
    private static String decode(char[] cs){
       // The key cycles by index modulo 5 through five characters; each char is changed in place
       // before interning.
       for(int i=0,length=(cs).length;length>i;i++)
          cs[i]^=i%5==0?'\\':i%5==1?'b':i%5==2?'&':i%5==3?'u':'F';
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
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
    };
}
