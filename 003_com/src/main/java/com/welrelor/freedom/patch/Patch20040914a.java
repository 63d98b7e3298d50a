/*
 * Data patch that logs its start and runs one named insert whose only parameter is the current
 * time in milliseconds, so each run adds one execution of that statement.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20040914a
    implements Patch
  {
  
  public void apply(ServerContext context)
    throws Exception
    {
    context.getErrorLogger().log(1, strings[0] + getClass().getName() + strings[2]);
    System.currentTimeMillis();
    NamedStatement insertCount = new NamedStatement(strings[1]);
    UpdateBinding b = insertCount.newUpdate();
    // The time is read at bind time with System.currentTimeMillis and bound as parameter 1, the
    // only parameter set before executeUpdate2.
    b.setTimestamp(1, System.currentTimeMillis());
    b.executeUpdate2();
    
    }
  private static String[] strings = {
    // #0 
    decode(prepare("")),
    // #1 
    decode(prepare("")),
    // #2 
    decode(prepare("")),
    };
  private static char[] prepare(String value) {
	final char[] charArray = value.toCharArray();
	// A value shorter than two chars gets its first char XORed here first.
	if(charArray.length < 2) {charArray[0] = (char)(charArray[0] ^ 0x7c);}
	return charArray;
  }
  // Reverses the XOR scrambling of the string table entries
  private static String decode(char[] value) {
	final char[] charArray = value;
	// For example, index 5 has remainder 0 and is XORed with 89.
	for(int i = 0, n = charArray.length; i < n; ++i) {
		final char[] array = charArray;
		final int n2 = i;
		int key;
		switch (i % 5) {
			case 0: key = 89; break;
			case 1: key = 18; break;
			case 2: key = 115; break;
			case 3: key = 79; break;
			default: key = 124; break;
		}
		array[n2] = (char)(array[n2] ^ key);
	}
	return new String(charArray).intern();
  }
  }
