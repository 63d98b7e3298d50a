/*
 * A data patch that writes cstr[2] to slot 1 of the instance parameters and queries rows with
 * cstr[1]. For each row, it runs the update cstr[0] with values taken from that row. When
 * PatchDbUtil.alternateFlow is set, only the first row is updated.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.InstanceParam;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sql.NamedStatement;

import java.sql.ResultSet;

public class Patch20040323c implements Patch {
    private static String[] cstr = {decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))};

    public void apply(ServerContext serverContext) throws Exception {
        boolean flag = PatchDbUtil.alternateFlow;
        InstanceParam instanceParam = serverContext.getInstanceParam();
        String str = cstr[2];
        instanceParam.set(1, str);
        SqlStatement statement;
        statement = new SqlStatement(cstr[1]);
        // An empty result runs no update, leaving the parameter write as the only effect.
        ResultSet rs = statement.prepare().executeQuery();
        NamedStatement updateStatement = new NamedStatement(cstr[0]);
        while (rs.next()) {
            // A new binding is prepared for each row from the one NamedStatement. Parameter 1 gets
            // column 2 as a string and parameter 2 gets column 1 as a long, so the column and
            // parameter orders are crossed. For a row (7, "x"), the update gets ("x", 7).
            UpdateBinding binding = updateStatement.prepare();
            binding.setString(1, rs.getString(2));
            binding.setLong(2, rs.getLong(1));
            binding.execute();
            if (flag) break;
        }

    }

    private static char[] encodeChars(String str) {
        char[] cArray = str.toCharArray();
        if (cArray.length < 2) {
            // Only arrays shorter than two characters change, with their first character XORed
            // with 56.
            cArray[0] = (char) (cArray[0] ^ 56);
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
                    cc = 29;
                    break;
                }
                case 1: {
                    cc = 86;
                    break;
                }
                case 2: {
                    cc = 98;
                    break;
                }
                case 3: {
                    cc = 26;
                    break;
                }
                default: {
                    cc = 56;
                }
            }
            cArray3[n] = (char) (cc ^ c);
        }
        return new String(cArray2).intern();
    }
}
