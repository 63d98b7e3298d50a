/*
 * Schema patch that creates a three-column table and then replaces a foreign key on it, taking
 * every name from its string table. The table has to exist before replaceForeignKey runs, which is
 * why createTable comes first. The key is placed on strings[1], which is also the second column
 * created.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20040914
    implements DbSchemaPatch
  {
  
  public void apply(ServerContext context)
    throws Exception
    {
    context.getErrorLogger().log(1, strings[2] + getClass().getName() + strings[5]);
    // Every column passes a true flag: two columns use the date type and one uses the timestamp
    // type.
    PatchDbUtil.createTable(strings[0], new TableColumnDefinition[]{
      new TableColumnDefinition(strings[7], TableColumnDefinition.dateType, true),
      new TableColumnDefinition(strings[1], TableColumnDefinition.dateType, true),
      new TableColumnDefinition(strings[4], TableColumnDefinition.timestampType, true),
    });
    PatchDbUtil.replaceForeignKey(strings[0], strings[1], strings[3], strings[6]);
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
    };
  private static char[] prepare(String value) {
	final char[] charArray = value.toCharArray();
	// Only arrays shorter than two chars have their first char XORed here.
	if(charArray.length < 2) {charArray[0] = (char)(charArray[0] ^ 0xe);}
	return charArray;
  }
  // Reverses the XOR scrambling of the string table entries
  private static String decode(char[] value) {
	final char[] charArray = value;
	// For example, index 2 has remainder 2 and uses key 76.
	for(int i = 0, n = charArray.length; i < n; ++i) {
		final char[] array = charArray;
		final int n2 = i;
		int key;
		switch (i % 5) {
			case 0: key = 48; break;
			case 1: key = 7; break;
			case 2: key = 76; break;
			case 3: key = 40; break;
			default: key = 14; break;
		}
		array[n2] = (char)(array[n2] ^ key);
	}
	return new String(charArray).intern();
  }
  }
