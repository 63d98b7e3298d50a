/*
 * Adds one typeInt column, named by entry 0, to the table named by entry 1, using
 * PatchDbUtil.addColumns. It first logs a start line built from entries 3 and 2 around the class
 * name. All four strings are decoded once from the static encoded array at class load.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

/**
 * Patch 20050524
 */
public class Patch20050524 implements DbSchemaPatch {
    private final static String[] encoded = {
    	decode(prepare("")),
    	decode(prepare("")),
    	decode(prepare("")),
    	decode(prepare("")),
      
    };

	public void apply(ServerContext context) throws Exception
	{
		context.getErrorLogger().log(
				1,
				encoded[3] + getClass().getName() + encoded[2]);
		
        // The column array holds a single definition, so one column is added per run of this
        // patch.
        PatchDbUtil.addColumns(
        		encoded[1],
        		new TableColumnDefinition[] {
        				new TableColumnDefinition(
        						encoded[0],
        						TableColumnDefinition.typeInt
        				)
        		}
        );
	}

    /**
     * Masks the character of a one-character entry before decoding.
     */
    private static char[] prepare(String sz) {
        char[] ch = sz.toCharArray();

        // A one-character entry gets 0x57 here and 0x34 at index 0 in decode, for a net XOR of
        // 0x63.
        if (ch.length < 2) {
            ch[0] = (char) (((int) ch[0]) ^ 0x57);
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

            // The keys cycle through 0x34, 0x1a, 0x56, 0x2a and 0x57. For example, index 8 uses
            // 0x2a.
            switch (i % 5) {
            case 0:
                key = 0x34;

                break;

            case 1:
                key = 0x1a;

                break;

            case 2:
                key = 0x56;

                break;

            case 3:
                key = 0x2a;

                break;

            default:
                key = 0x57;

                break;
            }

            ch[i] = (char) (((int) c) ^ key);
        }

        return new String(ch).intern();
    }

}
