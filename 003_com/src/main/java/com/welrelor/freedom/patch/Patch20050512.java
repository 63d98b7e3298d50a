/*
 * Creates a table named by entry 9 and then adjusts its foreign keys. The new table has three
 * dateType columns, three varcharType columns of length 255 and one blobType column.
 * replaceForeignKey is then called with entries 9, 0, 1 and 10, and a foreign key is dropped for
 * each of the three varchar columns. The key calls name the table and columns created here, so
 * createTable has to run first.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20050512 implements DbSchemaPatch {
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
    	decode(prepare("")),
    	decode(prepare(""))
    };

	public void apply(ServerContext context) throws Exception 
	{   
    	context.getErrorLogger().log(
                1, 
                encoded[3] 
                              + getClass().getName() + encoded[7]);

        // The columns are built in this order: dates 10, 2 and 0, varchars 5, 4 and 6, then blob
        // 8. The same trailing true is passed for all seven columns.
        PatchDbUtil.createTable(
        	encoded[9], new TableColumnDefinition[] { 
            	new TableColumnDefinition(
                	encoded[10], 
              		TableColumnDefinition.dateType,
              		true
           	),
            new TableColumnDefinition(
                	encoded[2],
                	TableColumnDefinition.dateType,
                	true
            ),
            new TableColumnDefinition(
                	encoded[0],
                	TableColumnDefinition.dateType,
                	true
            ),
            new TableColumnDefinition(
                	encoded[5], 
                	TableColumnDefinition.varcharType, 
                	255, 
                	true
           	),
            new TableColumnDefinition(
                	encoded[4], 
                	TableColumnDefinition.varcharType, 
                	255, 
                	true
            ),
            new TableColumnDefinition(
                	encoded[6], 
                	TableColumnDefinition.varcharType, 
                	255, 
                	true
            ),
            new TableColumnDefinition(
                	encoded[8], 
                	TableColumnDefinition.blobType, 
                	true
            )
        });

        
        // The arguments are table entry 9, entry 0, entry 1 and entry 10. Entries 0 and 10 are
        // both date columns of the table just created.
        PatchDbUtil.replaceForeignKey(
            encoded[9],
            encoded[0],
            encoded[1],
            encoded[10]);

        // The three dropped keys match the three varchar columns 5, 4 and 6, one call each. The
        // date and blob columns are not passed to dropForeignKey.
        PatchDbUtil.dropForeignKey(encoded[9], encoded[5]);
        PatchDbUtil.dropForeignKey(encoded[9], encoded[4]);
        PatchDbUtil.dropForeignKey(encoded[9], encoded[6]);
    }

    /**
     * Masks the character of a one-character entry before decoding.
     */
    private static char[] prepare(String sz) {
        char[] ch = sz.toCharArray();

        // A one-character entry gets 0x28 here and 0x19 at index 0 in decode, for a net XOR of
        // 0x31.
        if (ch.length < 2) {
            ch[0] = (char) (((int) ch[0]) ^ 0x28);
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

            // The keys cycle through 0x19, 0x33, 0x63, 0x2f and 0x28 by index modulo 5. For
            // example, index 3 uses 0x2f.
            switch (i % 5) {
            case 0:
                key = 0x19;

                break;

            case 1:
                key = 0x33;

                break;

            case 2:
                key = 0x63;

                break;

            case 3:
                key = 0x2f;

                break;

            default:
                key = 0x28;

                break;
            }

            ch[i] = (char) (((int) c) ^ key);
        }

        return new String(ch).intern();
    }
}
