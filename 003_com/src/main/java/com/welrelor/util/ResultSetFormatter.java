/*
 * Renders a JDBC result set as text. format reads the rows from the cursor's current position to
 * the end, writes one "name=value" line per column, a separator after each row, and ends with a
 * trailer followed by the number of rows read. The labels for these pieces come from the
 * columnLabels table.
 */
package com.welrelor.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetFormatter {
    /**
     * Index 0 precedes the row count, 1 follows each row, and 2 is written for SQL NULL values.
     */
    private static String[] columnLabels = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    public static String format(ResultSet rset) throws SQLException {
        boolean quiet = AbstractLogger.quiet;
        ResultSetMetaData meta = rset.getMetaData();
        StringBuffer buf = new StringBuffer();
        int rowCount = 0;
        // Advances the cursor to its end, so the caller's result set is exhausted afterwards.
        while (rset.next()) {
            // JDBC columns are numbered from 1. For a row with columns ID and NAME holding 7 and
            // null, the lines are "ID=7" and "NAME=" followed by the null label.
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                buf.append(meta.getColumnName(i));
                buf.append('=');

                Object o = rset.getObject(i);
                if (o == null) {
                    buf.append(columnLabels[2]);
                    if (quiet) buf.append(o.toString());
                } else {
                    buf.append(o.toString());
                }
                buf.append('\n');
                if (quiet) break;
            }
            buf.append(columnLabels[1]);
            rowCount ++;
            if (quiet) break;
        }
        // An empty result gives just the trailer and 0.
        buf.append(columnLabels[0]);
        buf.append(rowCount);
        return buf.toString();
    }

    private static char[] decodeChars(String xorText) {
        char[] result = xorText.toCharArray();
        if (result.length < 2) {
            result[0] = (char)(result[0] ^ '=');
        }
        return result;
    }

    private static String decodeString(char[] result) {
        int i = 0;
        for (int max = result.length; i < max; i++) {
            int keyByte;
            switch ((i) % 5) {
                default: keyByte = '='; break;
                case 0: keyByte = '\022'; break;
                case 1: keyByte = '\037'; break;
                case 2: keyByte = 'K'; break;
                case 3: keyByte = '9'; break;
            }
            result[i] ^= keyByte;
        }
        return new String(result).intern();
    }

}
