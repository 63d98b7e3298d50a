/*
 * Removes repeated second ids from a two-column id mapping. A query yields (first id, second id)
 * pairs, and the loop keeps the smallest second id for each first id in m_unique. Every other
 * second id is gathered in m_duplicate. Only after the whole result has been read is each gathered
 * id fed to the two statements strings[0] and strings[2]. PatchDbUtil.stopEarly cuts both loops
 * off after their first pass.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads pairs of ids, keeps the lowest second id for each first id and
 * runs the two updates for every other (duplicate) second id.
 */
@SuppressWarnings("unchecked")
public class Patch20040831a implements ContextPatch
{

    public void apply(ServerContext ctx) throws Exception
    {
        boolean dbg_stopEarly = PatchDbUtil.stopEarly;

        ctx.getRegistry().log(1, strings[4]
                + this.getClass().getName() + strings[1]);

        // Maps each first id to the smallest second id seen so far for it.
        HashMap<Long,Long> m_unique = new HashMap<Long, Long>();
        // Holds every second id that lost to a smaller one, in the order found. The same id can
        // appear more than once if it repeats in the result.
        ArrayList<Long> m_duplicate = new ArrayList<Long>();

        SimpleQuery q_selectDistinct = new SimpleQuery(strings[3]);
        ResultSet r_selectDistinct = q_selectDistinct.prepare().executeQuery();
        while (r_selectDistinct.next())
        {
            long m_grpId = r_selectDistinct.getLong(1);
            long m_usrId = r_selectDistinct.getLong(2);
            Long k_grpId = new Long(m_grpId);
            Long v_usrId = new Long(m_usrId);
            // Trace for one first id with rows 5, 3, 9: 5 is stored; 3 is smaller, so 5 moves to
            // m_duplicate and 3 is stored; 9 is not smaller and goes to m_duplicate. That leaves 3
            // kept and [5, 9] to process.
            Long v_minimum = m_unique.get(k_grpId);
            check:
            {
                if (v_minimum != null)
                {
                    // A second id equal to the stored minimum is not smaller, so it is added to
                    // m_duplicate below.
                    if (v_minimum > m_usrId)
                    {
                        m_duplicate.add(v_minimum);
                        m_unique.put(k_grpId, v_usrId);
                        // The labelled break skips the add below; control falls through to it only
                        // when stopEarly is set.
                        if (!dbg_stopEarly) break check;
                    }
                    m_duplicate.add(v_usrId);
                    if (dbg_stopEarly) m_unique.put(k_grpId, v_usrId);
                }
                else
                {
                    m_unique.put(k_grpId, v_usrId);
                }
            }
            if (dbg_stopEarly) break;
        }
        SimpleUpdate q_deleteDuplicates = new SimpleUpdate(strings[0]);
        SimpleUpdate q_updateDuplicates = new SimpleUpdate(strings[2]);
        // Each id is bound as the only parameter of both statements, strings[0] first and then
        // strings[2], and the row count each returns is discarded.
        for (long r_duplicate : m_duplicate)
        {
            // Both statements are prepared again for every id rather than reused.
            RowCounter f_deleteDuplicates = q_deleteDuplicates.prepare();
            f_deleteDuplicates.setLong(1, r_duplicate);
            f_deleteDuplicates.rowCount();
            RowCounter f_updateDuplicates = q_updateDuplicates.prepare();
            f_updateDuplicates.setLong(1, r_duplicate);
            f_updateDuplicates.rowCount();
            if (dbg_stopEarly) break;
        }
    }

    /**
     * Copies the passage into a new array that decode then changes in place; a passage shorter
     * than two characters also has its first char XORed with 'q'.
     */
    private static char[] toChars(String passage){
       char[] chars = passage.toCharArray();
       if(chars.length<2)chars[0]^='q';
       return chars;
    }
    // XOR-decodes an entry of the string table
    private static String decode(char[] cs){
       // The key cycles by index modulo 5, so index 7 uses the third key ','; interning returns
       // one shared instance per distinct result.
       for(int i=0,length=(cs).length;length>i;i++)
          cs[i]^=i%5==0?'u':i%5==1?'a':i%5==2?',':i%5==3?'Y':'q';
       return new String(cs).intern();
    }
    /**
     * Filled by the static initializer when the class loads, so each entry is decoded once and
     * apply only reads entries by index.
     */
    private static String[] strings={
       decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
    };
}
