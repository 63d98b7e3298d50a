package com.welrelor.freedom.accounts;

import com.welrelor.data.EntityRecord;
import com.welrelor.data.MessageSink;
import com.welrelor.freedom.sql.ConnectedStatementBase;

class PathLabelProvider extends ConnectedStatementBase {
    private static String[] labels = new String[] { decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ) };
    @Override protected EntityRecord createEntity() throws Exception { return new Domain(); }
    /**
     * labels[1] is read here, so changing the order of the array initializer changes which string
     * becomes the SQL.
     */
    @Override protected String getSqlBody() throws Exception { return labels[1]; }
    @Override protected void configure( MessageSink ms ) { ms.showMessage( labels[0] ); }
    private static char[] decodeChars( String s ) {
        char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 0x01; } return c;
    }

    private static String decodeString(char[] c) {
        for (int i=0,l=c.length; i<l; i++) {
            // The key for char i is chosen by i % 5. For example, i = 9 falls to the default case.
            switch(i%5) {
                case 0: c[i] ^= 0x19; break;
                case 1: c[i] ^= 0x5B; break;
                case 2: c[i] ^= 0x6D; break;
                case 3: c[i] ^= 0x71; break;
                default: c[i] ^= 0x01; break;
            }
        }
        return new String(c).intern();
    }
}
