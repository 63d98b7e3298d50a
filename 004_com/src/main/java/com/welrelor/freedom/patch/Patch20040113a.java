/*
 * Runs six statements, each built from a shared prefix, a table entry and the field entry at the
 * same index. apply logs a start message and then walks the two parallel arrays in order.
 * PatchDbUtil.stopEarly cuts the run short after the first statement.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.persistence.SimpleUpdate;

/**
 * Runs one statement for each table and field pair.
 */
public class Patch20040113a implements Patch, ContactFields {
    private static String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };

    public void apply(ServerContext context) throws Exception {
        boolean stopEarly = PatchDbUtil.stopEarly;
        
        final StringBuffer b = new StringBuffer();
        context.getRegistry().logMessage(1, strings[4]);
        
        // field and table must keep the same length and order, because index i of one is paired
        // with index i of the other and the loop bound is taken from field alone.
        final String[] field = new String[] {
                strings[3], strings[9], strings[11], strings[5], strings[2], strings[12]
        };
        
        final String[] table = new String[] {
                strings[13], strings[8], strings[1],
                strings[6], strings[10], strings[0]
        };
        
        for (int i = 0; i < field.length; i++) {
            // For i = 2 the text is strings[7] followed by strings[1] and strings[11]; the empty
            // append adds nothing.
            new SimpleUpdate(
                    b.append(strings[7])
                        .append(table[i])
                        .append("").append(field[i])
                        .toString()
            ).prepare().rowCount();
            
            if (stopEarly) {
                break;
            }
            
            // Clears the shared buffer so the next statement does not start with this one's text.
            b.setLength(0);
        }
    }
    
    /** Trivial string encoder. */
    private static char[] encodeChars(final String str) {
        final char[] chars = str.toCharArray();
        
        if (chars.length < 2) {
            chars[0] ^= 0x7f;
        }
        
        return chars;
    }
    
    /** Trivial string decoder. */
    private static String decodeString(final char[] chars) {
        final char[] results = chars;
        
        for (int i = 0, len = results.length; (len = len) > i; i++) {
            // XORs each char with a key char that cycles every five positions. The same array is
            // changed in place, then the result is interned so equal texts share one String.
            results[i] ^= (new char[] {'\f', 'h', '\\', 'f', 127})[i % 5];
        }
        
        return new String(results).intern();
    }
}
