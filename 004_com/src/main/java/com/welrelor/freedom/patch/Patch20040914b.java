/*
 * Logs the class name, then drops the single column strings[3] from the strings[1] table through
 * PatchDbUtil.dropColumns.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040914b implements DbSchemaPatch
{

    public void apply(ServerContext ctx) throws Exception {
        ctx.getRegistry().log(1, strings[0]
                + this.getClass().getName() + strings[2]);
        // The column list is an array even though it holds one name, matching the helper's
        // signature.
        PatchDbUtil.dropColumns( strings[1], new String[] {strings[3]} );
    }

    private static char[] toChars(String passage){
       char[] chars = passage.toCharArray();
       if(chars.length<2)chars[0]^='O';
       return chars;
    }
    // XOR-decodes an entry of the string table
    private static String decode(char[] cs){
       for(int i=0,length=(cs).length;length>i;i++)
          cs[i]^=i%5==0?'\003':i%5==1?'\030':i%5==2?'#':i%5==3?'&':'O';
       return new String(cs).intern();
    }
    private static String[] strings={
       decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
    };
}
