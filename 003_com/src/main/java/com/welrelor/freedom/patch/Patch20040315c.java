/*
 * A database schema patch that writes cstr[2] to slot 1 of the instance parameters and then runs
 * one named statement on every database type, with no type check.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.common.InstanceParam;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20040315c implements DbSchemaPatch {
    private static String[] cstr = {decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))};

    public void apply(ServerContext serverContext) throws Exception {
        InstanceParam instanceParam = serverContext.getInstanceParam();
        String str = cstr[2];
        instanceParam.set(1, str);
        NamedStatement statement;

        // The statement text is cstr[0] followed by whatever DatabaseType.translate returns for
        // cstr[1]. Only the second part passes through that call, and the first part is used as it
        // is.
        statement = new NamedStatement(cstr[0] + DatabaseType.translate(cstr[1]));
        statement.prepare().execute();

    }

    private static char[] encodeChars(String str) {
        char[] cArray = str.toCharArray();
        if (cArray.length < 2) {
            cArray[0] = (char) (cArray[0] ^ 4);
        }
        return cArray;
    }

    private static String decodeString(char[] cArray) {
        int i = cArray.length;
        char[] cArray2 = cArray;
        // Keys cycle through 15, 29, 52, 11 and 4 by position, so a ten-character array uses each
        // key twice, at positions j and j + 5. The returned string is interned, so equal results
        // share one instance.
        for (int j = 0; (i = i) > j; ++j) {
            char[] cArray3 = cArray2;
            int n = j;
            char c = cArray3[n];
            int cc = 0;
            switch (j % 5) {
                case 0: {
                    cc = 15;
                    break;
                }
                case 1: {
                    cc = 29;
                    break;
                }
                case 2: {
                    cc = 52;
                    break;
                }
                case 3: {
                    cc = 11;
                    break;
                }
                default: {
                    cc = 4;
                }
            }
            cArray3[n] = (char) (cc ^ c);
        }
        return new String(cArray2).intern();
    }
}
