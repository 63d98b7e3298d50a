/*
 * Copies two text values from each row of the strings[3] query into the strings[0] update. Each
 * row's id, name and description come from columns 1 to 3. The update binds name, description and
 * then id as its three parameters, and it runs once per row while the result set is still open.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;

public class Patch20040914c implements ContextPatch
{

    public void apply(ServerContext ctx) throws Exception
    {
        // Captured once, so a change to PatchDbUtil.stopEarly during the loop has no effect; when
        // set, only the first row is processed.
        boolean dbg_stopEarly = PatchDbUtil.stopEarly;

        ctx.getRegistry().log(1, strings[2]
                + this.getClass().getName() + strings[1]);

        SimpleQuery q_getModels = new SimpleQuery(strings[3]);
        SimpleUpdate q_setNames = new SimpleUpdate(strings[0]);

        ResultSet r_getModels = q_getModels.prepare().executeQuery();
        while(r_getModels.next()) {
            long m_id = r_getModels.getLong(1);
            String m_name = r_getModels.getString(2);
            String m_description = r_getModels.getString(3);

            // The update is prepared again for every row; its parameter order must stay name,
            // description, id to match the statement text.
            RowCounter f_setNames = q_setNames.prepare();
            f_setNames.setString(1, m_name);
            f_setNames.setString(2, m_description);
            f_setNames.setLong(3, m_id);
            f_setNames.rowCount();
            // The result set is not closed after the loop finishes or breaks early.
            if (dbg_stopEarly) break;
        }
    }

    private static char[] toChars(String passage){
       char[] chars = passage.toCharArray();
       if(chars.length<2)chars[0]^='n';
       return chars;
    }
    // XOR-decodes an entry of the string table
    private static String decode(char[] cs){
       for(int i=0,length=(cs).length;length>i;i++)
          cs[i]^=i%5==0?'\013':i%5==1?'L':i%5==2?'F':i%5==3?'(':'n';
       return new String(cs).intern();
    }
    private static String[] strings={
       decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
    };
}
