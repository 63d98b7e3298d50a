/*
 * Creates a table named by entry 9 and then changes its foreign keys. The new table has three
 * typeBoolean columns, two typeVarchar columns of length 255 and one typeText column.
 * replaceForeignKey is then called with entries 9, 2, 0 and 3, and dropForeignKey runs on the two
 * varchar columns. The foreign-key calls depend on the columns created first, so their order after
 * createTable matters.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20050512a implements DbSchemaPatch {
    private final static String[] encoded = {
    	decode(prepare("")),
    	decode(prepare("")),
    	decode(prepare("")),
    	decode(prepare("")),
    	decode(prepare("")),
    	decode(prepare("")),
    	decode(prepare("")),
    	decode(prepare("")),
    	decode(prepare("")),
    	decode(prepare(""))
    };

	public void apply(ServerContext context) throws Exception 
	{   
		context.getErrorLogger().log(
                1, 
                encoded[1] 
                              + getClass().getName() + encoded[8]);  

        // The columns are built in this order: booleans 3, 7 and 2, varchars 4 and 6, then text 5.
        // The same trailing true is passed to each of the six columns.
        PatchDbUtil.createTable(
        	encoded[9], new TableColumnDefinition[] { 
            	new TableColumnDefinition(
                	encoded[3], 
              		TableColumnDefinition.typeBoolean,
              		true
           	),
            new TableColumnDefinition(
                	encoded[7],
                	TableColumnDefinition.typeBoolean,
                	true
            ),
            new TableColumnDefinition(
                	encoded[2],
                	TableColumnDefinition.typeBoolean,
                	true
            ),
            new TableColumnDefinition(
                	encoded[4], 
                	TableColumnDefinition.typeVarchar, 
                	255, 
                	true
            ),
            new TableColumnDefinition(
                	encoded[6], 
                	TableColumnDefinition.typeVarchar, 
                	255, 
                	true
            ),
            new TableColumnDefinition(
                	encoded[5], 
                	TableColumnDefinition.typeText, 
                	true
            )
        });

        // Entries 2 and 3 are both boolean columns of the table just created, and entry 0 sits
        // between them in the argument list.
        PatchDbUtil.replaceForeignKey(
            encoded[9],
            encoded[2],
            encoded[0],
            encoded[3]);

        // Each varchar column, 4 and 6, gets its own drop call. The boolean and text columns are
        // not passed here.
        PatchDbUtil.dropForeignKey(encoded[9], encoded[4]);
        PatchDbUtil.dropForeignKey(encoded[9], encoded[6]);

    }

    /**
     * Masks the character of a one-character entry before decoding.
     */
    private static char[] prepare(String sz) {
        char[] ch = sz.toCharArray();

        // A one-character entry gets 0x1a here and 0x7b at index 0 in decode, for a net XOR of
        // 0x61.
        if (ch.length < 2) {
            ch[0] = (char) (((int) ch[0]) ^ 0x1a);
        }

        return ch;
    }
    
    /**
     * Decodes a string-table entry with a rotating five-key XOR.
     */
    private static String decode(char[] ch) {
        char c;

        for (int i = 0, intMax = ch.length, key; i < intMax; i++) {
            c = ch[i];

            // The keys cycle through 0x7b, 0x68, 0x3f, 0x61 and 0x1a. For example, index 5 goes
            // back to 0x7b.
            switch (i % 5) {
            case 0:
                key = 0x7b;

                break;

            case 1:
                key = 0x68;

                break;

            case 2:
                key = 0x3f;

                break;

            case 3:
                key = 0x61;

                break;

            default:
                key = 0x1a;

                break;
            }

            ch[i] = (char) (((int) c) ^ key);
        }

        return new String(ch).intern();
    }
}
