/*
 * Sends six key/value pairs in a single call. It fills a HashMap from decoded string-table entries
 * and passes it, together with the root owner id, to context.invokeWithTwoArgs with target entry 2
 * and operation entry 13. Nothing is read back from that call. The start line is logged with
 * entries 14 and 3 around the class name.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

import java.util.HashMap;
import java.util.Map;

public class Patch20050214 implements Patch {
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
				encoded[14] + getClass().getName() + encoded[3]);
		
		// A HashMap keeps no insertion order. If two key entries decoded to the same text, the
		// later put would replace the earlier value and the call would receive fewer than six
		// pairs.
		Map entryMap=new HashMap();
		entryMap.put(encoded[8], encoded[9]);
		entryMap.put(encoded[0], encoded[6]);
		entryMap.put(encoded[10], encoded[15]);
		entryMap.put(encoded[7], encoded[4]);
		entryMap.put(encoded[11], encoded[5]);
		entryMap.put(encoded[12], encoded[1]);
		
		// The owner id comes from the root settings node, so the whole map is applied in one call
		// for that owner.
		context.invokeWithTwoArgs(
				encoded[2],
				encoded[13],
				context.getSettings().getRoot().getOwnerId(),
				entryMap
		);
	}

    /**
     * Masks the character of a one-character entry before decoding.
     */
    private static char[] prepare(String sz) {
        char[] ch = sz.toCharArray();

        // A one-character entry gets 0x05 here and 0x2c at index 0 in decode, for a net XOR of
        // 0x29.
        if (ch.length < 2) {
            ch[0] = (char) (((int) ch[0]) ^ 0x05);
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

            // The keys cycle through 0x2c, 0x1d, 0x45, 0x21 and 0x05. For example, index 11 (11 %
            // 5 = 1) uses 0x1d.
            switch (i % 5) {
            case 0:
                key = 0x2c;

                break;

            case 1:
                key = 0x1d;

                break;

            case 2:
                key = 0x45;

                break;

            case 3:
                key = 0x21;

                break;

            default:
                key = 0x05;

                break;
            }

            ch[i] = (char) (((int) c) ^ key);
        }

        return new String(ch).intern();
    }

}
