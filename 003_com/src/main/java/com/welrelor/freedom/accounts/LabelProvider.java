package com.welrelor.freedom.accounts;

import com.welrelor.data.EntityRecord;
import com.welrelor.freedom.sql.ConnectedStatementBase;

class LabelProvider extends ConnectedStatementBase {
    private static String label = decodeString( decodeChars( "" ) );
    @Override protected EntityRecord createEntity() throws Exception { return new Domain(); }
    @Override protected String getSqlBody() throws Exception { return label; }
    private static char[] decodeChars( String s ) {
        char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 0x57; } return c;
    }

    /**
     * Works in place on the array it is given and returns an interned String of it. The char at
     * position i takes the key for i % 5, so position 6 uses the second case.
     */
    private static String decodeString(char[] c) {
        for (int i=0,l=c.length; i<l; i++) {
            switch(i%5) {
                case 0: c[i] ^= 0x23; break;
                case 1: c[i] ^= 0x79; break;
                case 2: c[i] ^= 0x39; break;
                case 3: c[i] ^= 0x5A; break;
                default: c[i] ^= 0x57; break;
            }
        }
        return new String(c).intern();
    }
}
