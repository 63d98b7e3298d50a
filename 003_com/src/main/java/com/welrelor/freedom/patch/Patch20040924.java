/*
 * Walks a set of row ids and runs one update per id. It logs a start line, runs the query held in
 * entry 0, and for each row binds the long from column 1 into the named update in entry 3. All SQL
 * text and log fragments come from the static encoded array, which is built when the class loads
 * by passing each entry through prepare and then decode.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;

import java.sql.ResultSet;

/**
 * Patch 20040924
 */
public class Patch20040924 implements Patch
{
	/**
	 * The four entries are decoded once, at class initialization. Entries 1 and 2 wrap the class
	 * name in the log line, entry 0 is the query and entry 3 the per-row update.
	 */
	private final static String[] encoded = {decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    };

	public void apply(ServerContext context) throws Exception
	{		
		// The flag is read once, before the loop. A stop requested after apply starts is not seen
		// here, and if the flag was already set the loop updates exactly one row and then breaks.
		boolean stopExecution=PatchDbUtil.stopRequested;
		context.getErrorLogger().log(
				1,
				encoded[1] + getClass().getName() + encoded[2]);

		SqlStatement sql = new SqlStatement(encoded[0]);
		NamedStatement nsql = new NamedStatement(encoded[3]);
		long id;
		ResultSet rs = sql.prepare().executeQuery();
		while (rs.next()) {
			id = rs.getLong(1);
			// A new binding is prepared from the same named statement on every pass, so no
			// parameter carries over from the previous row.
			UpdateBinding ub = nsql.prepare();										
			ub.setLong(1, id); // id of the row currently being processed
			ub.executeUpdate2();
			if (stopExecution) break;
		}										
	}

    /**
     * Masks the character of a one-character entry before decoding.
     */
    private static char[] prepare(String sz) {
        char[] ch = sz.toCharArray();

        // Only one-character entries get this extra mask. Combined with decode's index-0 key of
        // 0x5f, such a character ends up XORed with 0x30 ^ 0x5f = 0x6f.
        if (ch.length < 2) {
            ch[0] = (char) (((int) ch[0]) ^ 0x30);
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

            // The key cycles with the position modulo 5: indexes 0, 5 and 10 use 0x5f, index 1
            // uses 0x62, and index 7 (7 % 5 = 2) uses 0x2f.
            switch (i % 5) {
            case 0:
                key = 0x5f;

                break;

            case 1:
                key = 0x62;

                break;

            case 2:
                key = 0x2f;

                break;

            case 3:
                key = 0x46;

                break;

            default:
                key = 0x30;

                break;
            }

            // XOR with the same key undoes itself, so running the same key cycle twice restores
            // the input. The caller's array is overwritten in place.
            ch[i] = (char) (((int) c) ^ key);
        }

        return new String(ch).intern();
    }
}
