/*
 * A database schema patch that writes cstr[2] to slot 1 of the instance parameters and then runs
 * named statements picked by DatabaseType. PatchDbUtil.alternateFlow decides whether one case's
 * statement is followed by those of the cases below it. Types 0, 4, 1 and 3 have cases, and any
 * other type runs nothing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.common.InstanceParam;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20040323b implements DbSchemaPatch {
    private static String[] cstr = {decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))};

    public void apply(ServerContext serverContext) throws Exception {
        // The flag is read once, so a change to the shared flag during apply does not affect this
        // run.
        boolean flag = PatchDbUtil.alternateFlow;
        InstanceParam instanceParam = serverContext.getInstanceParam();
        String str = cstr[2];
        instanceParam.set(1, str);
        NamedStatement statement;
        // the cases fall through into the next one while the flag is set
        switch (DatabaseType.getType()) {
            // With the flag clear, type 0 runs only cstr[1]. With the flag set, type 0 runs
            // cstr[1] and then cstr[0] three times, from cases 4, 1 and 3. Also with the flag set,
            // type 4 runs cstr[0] three times and type 1 runs it twice.
            case 0:
                statement = new NamedStatement(cstr[1]);
                statement.prepare().execute();
                if (!flag) return;
            case 4:
                statement = new NamedStatement(cstr[0]);
                statement.prepare().execute();
                if (!flag) return;
            case 1:
                statement = new NamedStatement(cstr[0]);
                statement.prepare().execute();
                if (!flag) return;
            // Type 3 runs cstr[0] once whatever the flag, since only the default return follows
            // it.
            case 3:
                statement = new NamedStatement(cstr[0]);
                statement.prepare().execute();
            default:
                return;
        }
    }

    private static char[] encodeChars(String str) {
        char[] cArray = str.toCharArray();
        if (cArray.length < 2) {
            cArray[0] = (char) (cArray[0] ^ 44);
        }
        return cArray;
    }

    private static String decodeString(char[] cArray) {
        int i = cArray.length;
        char[] cArray2 = cArray;
        for (int j = 0; (i = i) > j; ++j) {
            char[] cArray3 = cArray2;
            int n = j;
            char c = cArray3[n];
            int cc = 0;
            switch (j % 5) {
                case 0: {
                    cc = 11;
                    break;
                }
                case 1: {
                    cc = 10;
                    break;
                }
                case 2: {
                    cc = 96;
                    break;
                }
                case 3: {
                    cc = 124;
                    break;
                }
                default: {
                    cc = 44;
                }
            }
            cArray3[n] = (char) (cc ^ c);
        }
        return new String(cArray2).intern();
    }
}
