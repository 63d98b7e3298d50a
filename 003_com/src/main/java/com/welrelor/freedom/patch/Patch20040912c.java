/*
 * Data patch that reads rows from one query and keeps those whose column 15 is zero. For each kept
 * row it inserts a new record under a fresh sequence id and then updates the source row with that
 * id. The read loop finishes and the result set is closed before the write loop starts. Every
 * batchSize writes, the context restarts its services and is set to state 2. Both loops check the
 * local stopRequested copy after each row.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.jdbc.TimestampUtil;
import com.welrelor.util.range.SequenceSource;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class Patch20040912c
    implements Patch
  {
  
  public void apply(ServerContext context)
    throws Exception
    {
    int batchCount = 0;
    // This is read once, so the loops below stop early only if a stop was already requested when
    // apply began.
    boolean stopRequested = PatchDbUtil.stopRequested;
    context.getErrorLogger().log(1, strings[4] + getClass().getName() + strings[2]);
    SequenceSource sequencer = RuntimeState.getMonitor();
    SqlStatement sst = new SqlStatement(strings[0]);
    ResultSet rs = sst.newQuery().executeQuery2();
    // The capacity of 1000 only presizes the list; it grows when there are more targets.
    ArrayList targets = new ArrayList(1000);
    while (rs.next())
      {
      final MInfo t = new MInfo();
      // Columns 2, 5 to 8 and 12 to 14 are not read here, although the query returns them.
      t.id = rs.getLong(1);
      t.parentId = rs.getLong(3);
      t.categoryId = rs.getLong(4);
      t.title = rs.getString(9);
      t.slug = rs.getString(10);
      // The value is held as epoch milliseconds in a long and is reused for every timestamp
      // parameter of the insert.
      t.modifiedTime = TimestampUtil.getTimestampMillis(rs, 11);
      // JDBC getLong returns 0 for SQL NULL, so rows with a null column 15 are collected as well
      // as rows holding zero.
      if (rs.getLong(15) == 0)
        {
        targets.add(t);
        }
      if (stopRequested)
        {
        break;
        }
      }
    rs.close();
    NamedStatement insertMobject = new NamedStatement(strings[3]);
    NamedStatement updateLatent = new NamedStatement(strings[1]);
    for (Iterator i = targets.iterator(); i.hasNext(); )
      {
      final MInfo targ = (MInfo)i.next();
      // Insert a new row for the collected record, then link the record to it
      UpdateBinding bind = insertMobject.newUpdate();
      // Fourteen parameters are bound in order from 1, so indx ends at 15. Adding or moving a
      // column in the insert means shifting every bind after it.
      int indx = 1;
      // The new id is also bound as its decimal string in parameter 6; for example, id 4711
      // becomes "4711".
      long mid = sequencer.next();
      bind.setLong(indx++, mid);
      bind.setInt(indx++, 25);
      bind.setLong(indx++, targ.parentId);
      bind.setLong(indx++, targ.categoryId);
      bind.setTimestamp(indx++, targ.modifiedTime);
      bind.setString(indx++, Long.toString(mid));
      bind.setTimestamp(indx++, targ.modifiedTime);
      bind.setTimestamp(indx++, targ.modifiedTime);
      bind.setString(indx++, targ.title);
      bind.setString(indx++, targ.slug);
      bind.setTimestamp(indx++, targ.modifiedTime);
      bind.setString(indx++, targ.title);
      bind.setTimestamp(indx++, targ.modifiedTime);
      bind.setInt(indx++, 1);
      bind.executeUpdate2();
      
      // This runs after the insert, so the id written into the source row already belongs to an
      // inserted record. Parameter 1 is the new id and parameter 2 selects the source row.
      bind = updateLatent.newUpdate();
      bind.setLong(1, mid);
      bind.setLong(2, targ.id);
      bind.executeUpdate2();
      
      // With batchSize 50, the 50th, 100th and later targets trigger the restart and state change,
      // and then the counter starts again from zero.
      if (++batchCount >= batchSize)
        {
        context.restartServices();
        context.setState(2);
        batchCount = 0; // reset
        }
      if (stopRequested)
        {
        break;
        }
      }
    }
  private int batchSize = 50; // Default batchsize
  /**
   * Carries the fields of one collected row from the read loop to the write loop.
   */
  class MInfo {
          long id;
          long parentId;
          long categoryId;
          String title;
          String slug;
          long modifiedTime;
  }

  private static String[] strings = {
    // #0 
    decode(prepare("")),
    // #1 
    decode(prepare("")),
    // #2 
    decode(prepare("")),
    // #3 
    decode(prepare("")),
    // #4 
    decode(prepare("")),
    };
  private static char[] prepare(String value) {
	final char[] charArray = value.toCharArray();
	// Only a value shorter than two chars has its first char XORed here before the positional
	// decode.
	if(charArray.length < 2) {charArray[0] = (char)(charArray[0] ^ 0x42);}
	return charArray;
  }
  // Reverses the XOR scrambling of the string table entries
  private static String decode(char[] value) {
	final char[] charArray = value;
	// The key depends on i % 5; for example, index 8 has remainder 3 and is XORed with 98.
	for(int i = 0, n = charArray.length; i < n; ++i) {
		final char[] array = charArray;
		final int n2 = i;
		int key;
		switch (i % 5) {
			case 0: key = 11; break;
			case 1: key = 87; break;
			case 2: key = 68; break;
			case 3: key = 98; break;
			default: key = 66; break;
		}
		array[n2] = (char)(array[n2] ^ key);
	}
	return new String(charArray).intern();
  }
  }
