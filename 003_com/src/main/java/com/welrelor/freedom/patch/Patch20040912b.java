/*
 * Schema patch that logs its start and then creates one table of fourteen columns through
 * PatchDbUtil.createTable. All table and column names, and the log text, are indexed out of the
 * strings array, which has seventeen entries, so any index used in apply must stay below 17. Each
 * entry is built once by prepare and then decode during class initialisation, before apply can
 * run.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20040912b
    implements DbSchemaPatch
  {
  
  public void apply(ServerContext context)
    throws Exception
    {
    
    // Create Table
    context.getErrorLogger().log(1, strings[16] + getClass().getName() + strings[6]);
    // The array order is the column order passed to createTable. The first eight definitions pass
    // a true flag, and the first of those passes a second true. The last six pass no flag and rely
    // on the constructor's defaults. Varchar columns carry a length of 255.
    PatchDbUtil.createTable(strings[2], new TableColumnDefinition[]{
      new TableColumnDefinition(strings[10], TableColumnDefinition.dateType, true, true),
      new TableColumnDefinition(strings[7], TableColumnDefinition.longType, true),
      new TableColumnDefinition(strings[14], TableColumnDefinition.dateType, true),
      new TableColumnDefinition(strings[8], TableColumnDefinition.dateType, true),
      new TableColumnDefinition(strings[15], TableColumnDefinition.timestampType, true),
      new TableColumnDefinition(strings[3], TableColumnDefinition.varcharType, 255, true),
      new TableColumnDefinition(strings[4], TableColumnDefinition.timestampType, true),
      new TableColumnDefinition(strings[13], TableColumnDefinition.timestampType, true),
      new TableColumnDefinition(strings[9], TableColumnDefinition.varcharType, 255),
      new TableColumnDefinition(strings[1], TableColumnDefinition.varcharType, 255),
      new TableColumnDefinition(strings[11], TableColumnDefinition.timestampType),
      new TableColumnDefinition(strings[0], TableColumnDefinition.varcharType, 255),
      new TableColumnDefinition(strings[12], TableColumnDefinition.timestampType),
      new TableColumnDefinition(strings[5], TableColumnDefinition.longType),
    });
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
    // #11 
    decode(prepare("")),
    // #12 
    decode(prepare("")),
    // #13 
    decode(prepare("")),
    // #14 
    decode(prepare("")),
    // #15 
    decode(prepare("")),
    // #16 
    decode(prepare("")),
    };
  private static char[] prepare(String value) {
	final char[] charArray = value.toCharArray();
	// Only arrays shorter than two characters get their first char XORed with a fixed value here,
	// before decode applies its positional key on top.
	if(charArray.length < 2) {charArray[0] = (char)(charArray[0] ^ 0x64);}
	return charArray;
  }
  // Reverses the XOR scrambling of the string table entries
  private static String decode(char[] value) {
	final char[] charArray = value;
	// Position i is XORed with the key picked by i % 5, so the keys repeat every five chars. For
	// example, index 6 has remainder 1 and uses 97.
	for(int i = 0, n = charArray.length; i < n; ++i) {
		final char[] array = charArray;
		final int n2 = i;
		int key;
		switch (i % 5) {
			case 0: key = 50; break;
			case 1: key = 97; break;
			case 2: key = 14; break;
			case 3: key = 58; break;
			default: key = 100; break;
		}
		array[n2] = (char)(array[n2] ^ key);
	}
	// intern returns the canonical instance, so equal decoded names share one String object.
	return new String(charArray).intern();
  }
  }
