/*
 * Logs the class name, prepares the strings[0] update and binds one timestamp as its only
 * parameter. The statement is then executed once, with its row count discarded.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;

/**
 * Runs an update with the current time as its parameter.
 */
public class Patch20040914a implements ContextPatch
{
    public void apply(ServerContext ctx) throws Exception
    {
        ctx.getRegistry().log(1, strings[2]
                + this.getClass().getName() + strings[1]);

        long time = System.currentTimeMillis();
        SimpleUpdate q_fixTimes = new SimpleUpdate( strings[0] );
        RowCounter r_fixTimes = q_fixTimes.prepare();
        // The bound value comes from a fresh currentTimeMillis call made at the moment of binding,
        // so it can be slightly later than the value read just above.
        r_fixTimes.setTimestamp(1, System.currentTimeMillis() );
        r_fixTimes.rowCount();
    }

    private static char[] toChars(String passage){
       char[] chars = passage.toCharArray();
       if(chars.length<2)chars[0]^='\\';
       return chars;
    }
    // XOR-decodes an entry of the string table
    private static String decode(char[] cs){
       for(int i=0,length=(cs).length;length>i;i++)
          cs[i]^=i%5==0?'\177':i%5==1?'\027':i%5==2?'A':i%5==3?'^':'\\';
       return new String(cs).intern();
    }
    private static String[] strings={
       decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
    };
}
