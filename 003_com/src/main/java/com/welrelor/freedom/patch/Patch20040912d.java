/*
 * Schema patch that runs two statements from its string table, removes one column, and then
 * replaces two foreign keys. When DatabaseType reports dialect code 4, dropForeignKeysReferencing
 * is called first, and the column removal goes through a separate path. The two replaceForeignKey
 * calls run last, after the dialect-dependent step, on both branches.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.DatabaseType;

public class Patch20040912d
    implements DbSchemaPatch
  {
  
  public void apply(ServerContext context)
    throws Exception
    {
    context.getErrorLogger().log(1, strings[7] + getClass().getName() + strings[0]);
    RuntimeState.getMonitor();
    // The two statements run in this order, before any column or key change.
    PatchDbUtil.execute(strings[4]);
    PatchDbUtil.execute(strings[3]);
    if (DatabaseType.getDialectCode() == 4)
      {
      PatchDbUtil.dropForeignKeysReferencing(strings[8], strings[6], strings[9]);
      if (PatchDbUtil.stopRequested)
        {
        PatchDbUtil.dropColumn(strings[8], strings[5]);
        }
      }
    else
      {
      PatchDbUtil.dropColumn(strings[8], strings[5]);
      }
    // strings[1] is the third argument here and the first in the next call, which ties the two key
    // replacements together, so they run in this order.
    PatchDbUtil.replaceForeignKey(strings[8], strings[10], strings[1], strings[9]);
    PatchDbUtil.replaceForeignKey(strings[1], strings[2], strings[6], strings[9]);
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
    // #5 
    decode(prepare("")),
    // #6 
    decode(prepare("")),
    // #7 
    decode(prepare("")),
    // #8 
    decode(prepare("")),
    // #9 
    decode(prepare("")),
    // #10 
    decode(prepare("")),
    };
  private static char[] prepare(String value) {
	final char[] charArray = value.toCharArray();
	// A value shorter than two chars gets this extra XOR on its first char before decode runs.
	if(charArray.length < 2) {charArray[0] = (char)(charArray[0] ^ 0x56);}
	return charArray;
  }
  // Reverses the XOR scrambling of the string table entries
  private static String decode(char[] value) {
	final char[] charArray = value;
	// For example, index 4 falls to the default branch and is XORed with 86.
	for(int i = 0, n = charArray.length; i < n; ++i) {
		final char[] array = charArray;
		final int n2 = i;
		int key;
		switch (i % 5) {
			case 0: key = 56; break;
			case 1: key = 21; break;
			case 2: key = 94; break;
			case 3: key = 122; break;
			default: key = 86; break;
		}
		array[n2] = (char)(array[n2] ^ key);
	}
	return new String(charArray).intern();
  }
  }
