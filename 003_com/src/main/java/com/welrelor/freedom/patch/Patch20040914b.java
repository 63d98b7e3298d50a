/*
 * Schema patch that logs its start and removes one column from one table through
 * PatchDbUtil.dropColumns.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20040914b
    implements DbSchemaPatch
  {
  
  public void apply(ServerContext context)
    throws Exception
    {
    context.getErrorLogger().log(1, strings[0] + getClass().getName() + strings[1]);
    // dropColumns takes an array of names; here it holds the single name strings[3].
    PatchDbUtil.dropColumns(strings[2], new String[]{strings[3]});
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
    };
  private static char[] prepare(String value) {
	final char[] charArray = value.toCharArray();
	// Only a value shorter than two chars has its first char XORed before decode.
	if(charArray.length < 2) {charArray[0] = (char)(charArray[0] ^ 0x2d);}
	return charArray;
  }
  // Reverses the XOR scrambling of the string table entries
  private static String decode(char[] value) {
	final char[] charArray = value;
	// For example, index 9 has remainder 4 and is XORed with 45.
	for(int i = 0, n = charArray.length; i < n; ++i) {
		final char[] array = charArray;
		final int n2 = i;
		int key;
		switch (i % 5) {
			case 0: key = 80; break;
			case 1: key = 71; break;
			case 2: key = 102; break;
			case 3: key = 99; break;
			default: key = 45; break;
		}
		array[n2] = (char)(array[n2] ^ key);
	}
	return new String(charArray).intern();
  }
  }
