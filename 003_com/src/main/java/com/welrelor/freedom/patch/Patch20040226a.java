/*
 * A database schema patch that writes cstr[3] to slot 1 of the instance parameters and then runs a
 * list of named statements that depends on DatabaseType. It runs four statements for type 4, four
 * for type 0, two for type 1 and none for any other type. Types 4 and 0 share their last
 * statement, cstr[9]. The three checks are separate if statements rather than an else chain, and
 * each one calls DatabaseType.getType() again.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.common.InstanceParam;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20040226a implements DbSchemaPatch {
    private static String[] cstr = {decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))};

    public void apply(ServerContext serverContext) throws Exception {
        InstanceParam instanceParam = serverContext.getInstanceParam();
        String str = cstr[3];
        instanceParam.set(1, str);
        if (DatabaseType.getType() == 4) {
            NamedStatement statement;

            // For type 4 the order is cstr[8], cstr[4], cstr[5] and then cstr[9]. A statement that
            // throws stops the rest, and the ones before it have already been executed.
            statement = new NamedStatement(cstr[8]);
            statement.prepare().execute();

            statement = new NamedStatement(cstr[4]);
            statement.prepare().execute();

            statement = new NamedStatement(cstr[5]);
            statement.prepare().execute();

            statement = new NamedStatement(cstr[9]);
            statement.prepare().execute();

        }
        if (DatabaseType.getType() == 0) {
            NamedStatement statement;

            // This branch has the same shape as the type 4 branch, with its first three statements
            // replaced by cstr[2], cstr[6] and cstr[7]. The final cstr[9] is shared.
            statement = new NamedStatement(cstr[2]);
            statement.prepare().execute();

            statement = new NamedStatement(cstr[6]);
            statement.prepare().execute();

            statement = new NamedStatement(cstr[7]);
            statement.prepare().execute();

            statement = new NamedStatement(cstr[9]);
            statement.prepare().execute();

        }
        if (DatabaseType.getType() == 1) {
            NamedStatement statement;

            statement = new NamedStatement(cstr[0]);
            statement.prepare().execute();

            statement = new NamedStatement(cstr[1]);
            statement.prepare().execute();

        }

    }

    private static char[] encodeChars(String str) {
        char[] cArray = str.toCharArray();
        if (cArray.length < 2) {
            cArray[0] = (char) (cArray[0] ^ 67);
        }
        return cArray;
    }

    private static String decodeString(char[] cArray) {
        int i = cArray.length;
        char[] cArray2 = cArray;
        // Each character is XORed in place with a key picked by its position modulo 5, cycling
        // through 3, 49, 23, 20 and 67. For example, position 6 gives 6 % 5 = 1 and uses 49. The
        // result is interned.
        for (int j = 0; (i = i) > j; ++j) {
            char[] cArray3 = cArray2;
            int n = j;
            char c = cArray3[n];
            int cc = 0;
            switch (j % 5) {
                case 0: {
                    cc = 3;
                    break;
                }
                case 1: {
                    cc = 49;
                    break;
                }
                case 2: {
                    cc = 23;
                    break;
                }
                case 3: {
                    cc = 20;
                    break;
                }
                default: {
                    cc = 67;
                }
            }
            cArray3[n] = (char) (cc ^ c);
        }
        return new String(cArray2).intern();
    }
}
