/*
 * Adds one typeInt column, named by entry 2, to the table named by entry 1, using
 * PatchDbUtil.addColumns. It first logs a start line built from entries 0 and 3 around the class
 * name. The four strings are decoded once from the static encoded array when the class loads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20050524a implements DbSchemaPatch {
    private final static String[] encoded = {
    	decode(prepare("")),

    	decode(prepare("")),
    	decode(prepare("")),
    	decode(prepare(""))

    };    	

	public void apply(final ServerContext context) throws Exception
	{
		context.getErrorLogger().log(
				1,
				encoded[0] + getClass().getName() + encoded[3]);
						
        // A single column definition is passed, with the table name coming first in the call.
        PatchDbUtil.addColumns(
        		encoded[1],
        		new TableColumnDefinition[] {
        				new TableColumnDefinition(
        						encoded[2],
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

        // A one-character entry gets 0x14 here and 0x04 at index 0 in decode, for a net XOR of
        // 0x10.
        if (ch.length < 2) {
            ch[0] = (char) (((int) ch[0]) ^ 0x14);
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

            // Positions 1 and 3 share the key 0x34, so the cycle has four distinct keys. For
            // example, index 6 and index 8 both use 0x34.
            switch (i % 5) {
            case 0:
                key = 0x04;

                break;

            case 1:
                key = 0x34;

                break;

            case 2:
                key = 0x4e;

                break;

            case 3:
                key = 0x34;

                break;

            default:
                key = 0x14;

                break;
            }

            ch[i] = (char) (((int) c) ^ key);
        }

        return new String(ch).intern();
    }
}
