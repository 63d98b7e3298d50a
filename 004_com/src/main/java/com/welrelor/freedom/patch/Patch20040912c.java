/*
 * Builds a new record for selected rows in two phases. First, every row of the strings[0] query is
 * read into an MInfo, and the rows whose column 15 holds zero are kept; JDBC getLong also returns
 * zero for SQL NULL. The result set is closed before any write. Second, for each kept row, a fresh
 * id from the sequence source is written by strings[4], and strings[1] then points the row at that
 * id. After every batchSize rows the context is shut down and set to state 2.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.util.db.TimestampHelper;
import com.welrelor.util.sequence.SequenceSource;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * For every selected row whose column 15 is zero, inserts a new record
 * with a fresh id and remaps the row to that id.
 */
@SuppressWarnings("unchecked")
public class Patch20040912c implements ContextPatch
{
    /**
     * Number of processed rows between calls to ctx.shutdown() and setState(2); the counter
     * restarts at zero after each call.
     */
    private int batchSize = 50;

    public void apply(ServerContext ctx) throws Exception
    {
        boolean dbg_stopEarly = PatchDbUtil.stopEarly;

        ctx.getRegistry().log(1, strings[3]
                + this.getClass().getName() + strings[2]);

        // Supplies one new id per kept row through nextValue.
        SequenceSource factory = RuntimeContext.getProvider();

        ResultSet r_models = new SimpleQuery(strings[0])
                .prepare().executeQuery();
        // Capacity 1000 is only the starting size; the list grows if more rows qualify.
        ArrayList<MInfo> specials = new ArrayList<MInfo>(1000);

        // Collect the rows whose column 15 is zero
        while (r_models.next())
        {
            // Reads columns 1, 3, 4, 9, 10 and 11 of each row; every row is read in full even if
            // column 15 later excludes it.
            MInfo info = new MInfo();
            info.id          = r_models.getLong(1);
            info.ownerId     = r_models.getLong(3);
            info.parentId    = r_models.getLong(4);
            info.name        = r_models.getString(9);
            info.description = r_models.getString(10);
            // Read through TimestampHelper as milliseconds so it can be bound again with
            // setTimestamp below.
            info.version     = TimestampHelper.getTimestampMillis(r_models, 11);

            if (r_models.getLong(15) == 0) specials.add(info);

            if (dbg_stopEarly) break;
        }
        r_models.close();

        SimpleUpdate q_makeParticipant = new SimpleUpdate(strings[4]);
        SimpleUpdate q_remapModels     = new SimpleUpdate(strings[1]);

        // Insert a new record for each collected row and remap the row to it
        int count = 0;
        for (MInfo info : specials)
        {
            // Parameter positions run from 1 to 14 in strict order, so inserting or moving a bind
            // shifts every later index.
            int ndx = 1;

            RowCounter f_makeParticipant = q_makeParticipant.prepare();

            // The same id is bound as a number at position 1 and as its decimal string at position
            // 6, so a value of 1234 also appears as "1234".
            long part_id = factory.nextValue();
            f_makeParticipant.setLong(ndx++, part_id);
            f_makeParticipant.setInt(ndx++, 25);
            f_makeParticipant.setLong(ndx++, info.ownerId);
            f_makeParticipant.setLong(ndx++, info.parentId);
            // info.version is bound at five positions: 5, 7, 8, 11 and 13; info.name is bound at 9
            // and 12.
            f_makeParticipant.setTimestamp(ndx++, info.version);
            f_makeParticipant.setString(ndx++, Long.toString(part_id));
            f_makeParticipant.setTimestamp(ndx++, info.version);
            f_makeParticipant.setTimestamp(ndx++, info.version);
            f_makeParticipant.setString(ndx++, info.name);
            f_makeParticipant.setString(ndx++, info.description);
            f_makeParticipant.setTimestamp(ndx++, info.version);
            f_makeParticipant.setString(ndx++, info.name);
            f_makeParticipant.setTimestamp(ndx++, info.version);
            f_makeParticipant.setInt(ndx++, 1);
            f_makeParticipant.rowCount();

            // Binds the new id first and the original row id second, linking each old row to the
            // record just created.
            RowCounter f_remapModels = q_remapModels.prepare();
            f_remapModels.setLong(1, part_id);
            f_remapModels.setLong(2, info.id);
            f_remapModels.rowCount();

            // With batchSize 50 and 120 kept rows, the shutdown and state change run after rows 50
            // and 100; the last 20 rows finish without a third call.
            if (++count >= batchSize)
            {
                ctx.shutdown();
                ctx.setState(2);
                count = 0;
            }
            if (dbg_stopEarly) break;
        }
    }

    private static char[] toChars(String passage){
       char[] chars = passage.toCharArray();
       if(chars.length<2)chars[0]^='A';
       return chars;
    }
    // XOR-decodes an entry of the string table
    private static String decode(char[] cs){
       for(int i=0,length=(cs).length;length>i;i++)
          cs[i]^=i%5==0?'=':i%5==1?'\024':i%5==2?'D':i%5==3?'5':'A';
       return new String(cs).intern();
    }
    private static String[] strings={
       decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
      ,decode(toChars(""))
    };

    /**
     * Per-row holder for the columns that phase two needs after the result set is closed.
     */
    class MInfo {
        long id;
        long ownerId;
        long parentId;
        String name;
        String description;
        long version;
    }
}
