/*
 * Runs data-cleanup statements whose form depends on the database dialect code. For code 4 it
 * gathers ids from a first query, and for each id it runs a conditional statement per row of a
 * second query, calls ctx.startup, and then a conditional insert or update per row of a third
 * query. Every other dialect, and code 4 when ride is set, runs two fixed statements with
 * ctx.startup between them. The stopEarly flag from PatchDbUtil, copied into ride, cuts every loop
 * after its first row.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleQuery;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class Patch20040831 implements ContextPatch
{
    public void apply(ServerContext ctx)
        throws Exception
    {
        // Copied once so all the breaks and the fall-through decision below use the same value.
        boolean ride = PatchDbUtil.stopEarly;
        ctx
            .getRegistry()
            .log(
                1,
                strings[5] + this.getClass().getName()
                    + strings[6]);
        
        switch (DatabaseDialect.getDialectCode())
        {
            case 4:
            {
                // Collect the ids returned by the first query
                ArrayList idList = new ArrayList();
                ResultSet idResult =
                    new SimpleQuery(strings[12]).prepare()
                        .executeQuery();
                while(idResult.next())
                {
                    // Only column 1 of each row is used, boxed as a Long.
                    idList.add(new Long(idResult.getLong(1)));
                    
                    if(ride)
                        break;
                }
                
                // Loop through them
                for(Iterator i = idList.iterator(); i.hasNext();)
                {
                    long outerId = ((Long)i.next()).longValue();
                    
                    // The query text is built by concatenating outerId between two fixed pieces,
                    // so the id becomes part of the statement text.
                    ResultSet firstResult = new SimpleQuery(strings[2]
                        + outerId + strings[8]).prepare()
                        .executeQuery();
                    while(firstResult.next())
                    {
                        long firstId = firstResult.getLong(1);
                        
                        // Run the statement only when both counts are zero
                        ResultSet test =
                            new SimpleQuery(strings[1] + firstId)
                                .prepare().executeQuery();
                        // next is called without checking its result, so the count queries are
                        // expected to return exactly one row.
                        test.next();
                        // The second count query runs only when the first count is zero, and the
                        // statement runs only when both are zero, e.g. counts 0 and 3 leave the
                        // row untouched.
                        if (test.getInt(1) == 0)
                        {
                            test = new SimpleQuery(strings[3] + firstId)
                                .prepare().executeQuery();
                            test.next();
                            if (test.getInt(1) == 0)
                            {
                                PatchDbUtil
                                    .execute(strings[10]
                                        + firstId);
                            }
                        }
                        
                        if(ride)
                            break;
                    }
                    // startup is called between the two inner loops for each outer id, after the
                    // first loop's statements have run.
                    ctx.startup();
                    
                    ResultSet secondResult = new SimpleQuery(strings[4]
                        + outerId).prepare()
                        .executeQuery();
                    while(secondResult.next())
                    {
                        long secondId = secondResult.getLong(1);
                        
                        // Run the statement only when the lookup finds no row
                        ResultSet data = new SimpleQuery(strings[11]
                            + secondId).prepare()
                            .executeQuery();
                        // An empty result from the lookup is the only case that triggers the
                        // statement; any returned row skips it.
                        if(!data.next())
                        {
                            // The statement combines secondId and outerId with a fixed piece
                            // between them.
                            PatchDbUtil.execute(strings[13]
                                + secondId + strings[7] + outerId);
                        }
    
                        if(ride)
                            break;
                    }
                    
                    if(ride)
                        break;
                }
                
                // Without ride, the code 4 branch ends here; with ride it falls through into the
                // default statements as well.
                if(!ride)
                    return;
                // Otherwise continue with the generic statements below
            }
                
            default:
            {
                // The two fixed statements are separated by ctx.startup, so the second runs after
                // startup has completed.
                PatchDbUtil.execute(strings[9]);
                
                ctx.startup();
                    
                PatchDbUtil.execute(strings[0]);
                break;
            }
        }
    }
    
    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static String[] strings = new String[] {
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars(""))
    };

    /**
     * Supplies xorDecode with a mutable char array; a one-char literal is XORed once with the
     * default-case key.
     */
    private static char[] toKeyedChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 43;
        return c;
    }

    /**
     * Each char gets the key for i % 5, so index 11 uses the case 1 key; the decoded string is
     * interned.
     */
    private static String xorDecode(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; i++)
            switch (i % 5) {
                case 0:
                    a[i] ^= 40;
                    break;
                case 1:
                    a[i] ^= 94;
                    break;
                case 2:
                    a[i] ^= 32;
                    break;
                case 3:
                    a[i] ^= 70;
                    break;
                default:
                    a[i] ^= 43;
                    break;
            }
        return new String(a).intern();
    }

}
