/*
 * Applies a one-off data change through the server's SQL helpers. It logs a start message, then
 * runs a query with one bound string to look up an id. If a row comes back, it runs a named update
 * bound to a fixed string and that id, then a second named update with no parameters. If no row
 * comes back, it logs a message and returns without running either update. Every SQL text and
 * message comes from the strings table, which is built once at class load by passing each literal
 * through xorChars and then xorDecode.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.AbstractLogger;

import java.sql.ResultSet;

public class Patch20020620 implements Patch {
    private static String[] strings = {xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),};

    public void apply(ServerContext context) throws Exception {
        AbstractLogger logger = context.getErrorLogger();
        logger.logMessageAt(1,
                strings[3]);

        ResultSetQuery rs = new SqlStatement(strings[2]).prepare();
        rs.setString(1, strings[0]);

        ResultSet r = rs.executeQuery2();
        // Only the first row is read, and its first column becomes the id. The result set is
        // closed on both paths before any update runs.
        if (!r.next()) {
            logger.logMessageAt(1,
                    strings[6]);
            r.close();
            return;
        }
        long firstId = r.getLong(1);
        r.close();

        UpdateBinding ub = new NamedStatement(strings[4]).prepare();
        ub.setString(1, strings[1]);
        // The id is bound as text, so an id of 42 is sent as "42".
        ub.setString(2, Long.toString(firstId));
        ub.executeUpdate2();

        // This statement runs only after the first update has returned without throwing.
        ub = new NamedStatement(strings[5]).prepare();
        ub.executeUpdate2();
    }

    // Decodes the obfuscated string constants.
    private static char[] xorChars(String string) {
        // A string shorter than two chars has its first char XORed with 59, the same key xorDecode
        // applies at index 4. Longer strings pass through unchanged.
        char[] ch = string.toCharArray();
        if (ch.length < 2) {
            ch[0] = (char) ((int) ch[0] ^ 59);
        }
        return ch;
    }

    /**
     * Each char is XORed in place with one of five keys chosen by index mod 5. For example, index
     * 7 gives 7 % 5 = 2 and so key 19. The result is then interned.
     */
    private static String xorDecode(char[] ch) {
        int len = ch.length;
        for (int i = 0; i < len ; i++) {
            switch (i % 5) {
                case 0: ch[i] = (char) ((int) ch[i] ^ 18); break;
                case 1: ch[i] = (char) ((int) ch[i] ^ 105); break;
                case 2: ch[i] = (char) ((int) ch[i] ^ 19); break;
                case 3: ch[i] = (char) ((int) ch[i] ^ 115); break;
                default: ch[i] = (char) ((int) ch[i] ^ 59); break;
            }
        }
        return new String(ch).intern();
    }            
}
