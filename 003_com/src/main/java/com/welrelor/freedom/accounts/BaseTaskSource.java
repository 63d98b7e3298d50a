/*
 * Supplies a statement source whose rows are new UserAccount objects and whose SQL body is one
 * static string, built once at class load by the two character helpers below.
 * ConnectedStatementBase calls createRow and getSqlBody.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.freedom.sql.ConnectedStatementBase;

class BaseTaskSource extends ConnectedStatementBase {
    private static String label = decodeString( decodeChars( "" ) );
    @Override protected SqlPersistentObject createRow() throws Exception { return new UserAccount(); }
    @Override protected String getSqlBody() throws Exception { return label; }
    private static char[] decodeChars( String s ) {
        // Arrays of two or more chars come back unchanged. A one-char array has its element XORed
        // with the key that decodeString uses for positions where i % 5 is 4.
        char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 0x2C; } return c;
    }

    private static String decodeString(char[] c) {
        for (int i=0,l=c.length; i<l; i++) {
            // The key repeats every five chars. For example, i = 7 gives 7 % 5 = 2, which takes
            // the third case.
            switch(i%5) {
                case 0: c[i] ^= 0x69; break;
                case 1: c[i] ^= 0x56; break;
                case 2: c[i] ^= 0x10; break;
                case 3: c[i] ^= 0x49; break;
                default: c[i] ^= 0x2C; break;
            }
        }
        return new String(c).intern();
    }
}
