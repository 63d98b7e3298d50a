/*
 * Runs a one-off data patch as a fixed series of update statements built from the static strings
 * table. apply first loads skipNames from one table's column list, then runs a sequence of
 * per-table statements. runForTable routes through runForColumns, which puts the table's own
 * columns, minus skipNames, between fixed fragments and ends with an integer code; runSimple
 * builds the same shape with no column list. apply then builds one more statement from another
 * table's columns and calls migrateColumn twice, with a plain statement between the two calls. Any
 * thrown exception ends apply and leaves every later step unrun.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Patch20040326h
implements Patch
{

    // column names left out of the per-column statements
    ArrayList skipNames = new ArrayList();


    /**
     * Prepares and runs the text as an update; a failure propagates to apply and stops the rest of
     * the patch.
     */
    private void execute(String sql) throws Exception
    {
        new NamedStatement(sql).prepare().executeUpdate2();
    }

    /**
     * The target passed on is the table name itself; a null name would become the text "null"
     * through the string concatenation.
     */
    private void runForTable(String tableName, int code, 
				boolean appendExtra) throws Exception
    {
	runForColumns(tableName, ""+tableName, code, appendExtra);
    }

    /**
     * Builds strings[13] + target + strings[3], optionally strings[1], then each kept column as
     * table.column, then strings[10] + table + strings[8] + table, then strings[14] + code.
     * Example: table T with columns A, B, where B is in skipNames, yields T.A as the only column
     * entry.
     */
    private void runForColumns(String tableName, String target, 
			int code, boolean appendExtra) throws Exception
    {
	// The stop flag is read once per call; when it is set, both loops below stop after their first
	// pass.
	boolean unwindow = PatchDbUtil.stopRequested; 
	ArrayList colNames = PatchDbUtil.getColumnNames(tableName);
	StringBuffer sql = new StringBuffer(Patch20040326h.strings[13]+target+Patch20040326h.strings[3]);
	if (appendExtra)
	    sql.append(Patch20040326h.strings[1]);
	// iterate though columns
	boolean isSpecialTarget = target.equals(Patch20040326h.strings[9]);
	Iterator colIter = colNames.iterator();
	while (colIter.hasNext())
	{
	    String colName = (String) colIter.next();
	    boolean include = true;
	    // For the target strings[9], column strings[11] is kept even when skipNames lists it, and
	    // strings[12] is appended right after it.
	    if (isSpecialTarget && colName.equalsIgnoreCase(Patch20040326h.strings[11]))
		include = true;
	    else
	    {
		Iterator skipIter = skipNames.iterator();
		while (skipIter.hasNext())
	        {
		    String skipName = (String) skipIter.next();
		    // The scan does not stop at a match, so a duplicate entry in skipNames only sets
		    // include to false again.
		    if (skipName.equalsIgnoreCase(colName))
		    {
		        include = false;
		    }
		    if (unwindow)
			    break;
	        }
	    }
	    if (include)
	    {
	        sql.append(tableName+'.'+colName);
		if (isSpecialTarget && colName.equalsIgnoreCase(Patch20040326h.strings[11]))
		    sql.append(Patch20040326h.strings[12]);
	    }
	    if (unwindow)
		    break;
	}
	sql.append(Patch20040326h.strings[10]+tableName+Patch20040326h.strings[8]+tableName);
	sql.append(Patch20040326h.strings[14]+code);
	execute(sql.toString());
    }


    /**
     * Same shape as runForColumns but with prefix strings[2], no column list, and the code placed
     * after strings[0].
     */
    private void runSimple(String tableName, int code, 
				boolean appendExtra) throws Exception
    {
	StringBuffer sql = new StringBuffer(Patch20040326h.strings[2]+tableName+Patch20040326h.strings[3]);
	if (appendExtra)
	    sql.append(Patch20040326h.strings[1]);
	sql.append(Patch20040326h.strings[0]+code);
	execute(sql.toString());
    }


    /**
     * The order matters: skipNames must be loaded before any runForTable call, and the same table
     * (strings[28]) is run three times with codes 6, 13 and 14 as three separate statements.
     */
    public void apply(ServerContext serverContext) throws Exception
    {

	boolean unwindow = PatchDbUtil.stopRequested; 

	serverContext.getErrorLogger().log(1, Patch20040326h.strings[18]);

	skipNames = PatchDbUtil.getColumnNames(Patch20040326h.strings[21]);

	runForTable(Patch20040326h.strings[16], 9, true);
	runForTable(Patch20040326h.strings[27], 10, false);
	runForTable(Patch20040326h.strings[15], 23, false);
	runSimple(Patch20040326h.strings[19], 2, true);
	runForTable(Patch20040326h.strings[36], 1, false);
	runForTable(Patch20040326h.strings[28], 6, true);
	runForTable(Patch20040326h.strings[28], 13, true);
	runForTable(Patch20040326h.strings[28], 14, true);
	runForTable(Patch20040326h.strings[25], 7, false);
	runForTable(Patch20040326h.strings[32], 18, false);
	runForTable(Patch20040326h.strings[26], 19, false);
	runForTable(Patch20040326h.strings[35], 20, false);
	runSimple(Patch20040326h.strings[17], 4, true);
	runForTable(Patch20040326h.strings[34], 3, false);
	runForTable(Patch20040326h.strings[38], 15, false);
	runForTable(Patch20040326h.strings[20], 21, false);
		
	// The final statement lists every column of strings[33], each preceded by strings[23], except
	// the column strings[22] (case-insensitive), and then closes with strings[29].
	StringBuffer sql = new StringBuffer(Patch20040326h.strings[37]);
	ArrayList columns = PatchDbUtil.getColumnNames(Patch20040326h.strings[33]);
	Iterator colIter = columns.iterator();
	while (colIter.hasNext())
	{
	    String colName = (String) colIter.next();
	    boolean show = true;
	    if (colName.equalsIgnoreCase(Patch20040326h.strings[22]))
	    {
		show = false;
	    }
	    if (show)
		sql.append(Patch20040326h.strings[23]+colName);
	    if (unwindow)
		    break;
	}
	sql.append(Patch20040326h.strings[29]);	
	execute(sql.toString());

	// Migrates type 2 first, then runs strings[31], then migrates type 1; this order is kept.
	migrateColumn(Patch20040326h.strings[30], 2);

	execute(Patch20040326h.strings[31]);
	migrateColumn(Patch20040326h.strings[24], 1);
    }


    /**
     * Reads the ids for the given type, fetches each id's values and joins them with '^' (values
     * a, b, c give "a^b^c"; no rows give ""), then runs one update per id, binding the joined text
     * at 1 and the id at 2. The map is keyed by id, so a repeated id keeps only its last joined
     * value. Updates run in HashMap order, which is unspecified. With no ids, no update statement
     * is prepared at all.
     */
    private void migrateColumn(String sourcePrefix, int type) throws Exception
    {
	boolean unwindow = PatchDbUtil.stopRequested; 

	ResultSet rs = new SqlStatement(Patch20040326h.strings[4]+type).prepare().executeQuery2();
	Map map = new HashMap();
	while (rs.next())
	{
	    long pid = rs.getLong(1);

	    // A fresh statement is prepared for each id, and the id is bound at position 1.
	    ResultSetQuery pq = new SqlStatement(Patch20040326h.strings[5]).prepare();
	    pq.setLong(1, pid);
	    ResultSet pRs = pq.executeQuery2();
	    // join all values of this id with '^'
	    StringBuffer buf = new StringBuffer();
	    int i = 0;
	    while (pRs.next())
	    {
		// The separator goes only between values, so a single value is stored as it is.
		if (i > 0)
		    buf.append('^');
		buf.append(pRs.getString(1));
		i++;
		if (unwindow)
			break;
	    }
	    map.put(new Long(pid), buf.toString());
	    if (unwindow)
		    break;
	}

	if (map.size() > 0)
	{
	    NamedStatement sql = new NamedStatement(Patch20040326h.strings[6]+sourcePrefix+Patch20040326h.strings[7]);
	    Iterator i = map.entrySet().iterator();
	    while (i.hasNext())
	    {
		Map.Entry entry = (Map.Entry) i.next();
		UpdateBinding up = sql.prepare();
		up.setString(1, (String) entry.getValue());
		up.setLong(2, ((Long) entry.getKey()).longValue());
		up.executeUpdate2();
		if (unwindow)
			break;
	    }
	}
    }

    // decoding of the string table

    private static char[] toXorChars(String s)
    {
    	char[] chars = s.toCharArray();
    	// For a one-character input, the first character is XORed with 0x44 before xorDecode runs;
    	// longer inputs pass through unchanged.
    	if (chars.length < 2)
    		chars[0] ^= 0x44;
    	return chars;
    }

    private static String xorDecode(char[] chars)
    {
        for(int i = 0, len = chars.length; i < len; i++)
        {
            // The key cycles by index mod 5: positions 0..4 use 0x63, 0x2d, 0x36, 0x1a, 0x44, and
            // position 5 starts again at 0x63. Because XOR is its own inverse, applying the same
            // key twice gives back the input.
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 0x63: (i % 5 == 1 ? 0x2d: (i % 5 == 2 ? 0x36: (i % 5 == 3 ? 0x1a: 0x44)))));
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Decoded once during class initialization; methods above refer to entries only by index.
     */
    private static String[] strings = {
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    		xorDecode(toXorChars("")), 
    };
}
