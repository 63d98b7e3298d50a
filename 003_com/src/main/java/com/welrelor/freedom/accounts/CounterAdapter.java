package com.welrelor.freedom.accounts;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.EntityRecord;
import com.welrelor.freedom.sql.EntryStoreBase;

class CounterAdapter extends EntryStoreBase {
    private static String[] labels = new String[] { decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ) };
    @Override protected EntityRecord createEmpty() throws Exception { return new UserAccount(); }
    @Override protected String getTableName() { return labels[0]; }
    @Override protected String getKeyColumn() { return labels[1]; }
    @Override protected void setOwnerId( BaseEntity p, long a ) throws Exception { ((UserAccount)p).setAccountId( a ); }
    @Override protected long fetchOwnerId( BaseEntity p ) throws Exception { return ((UserAccount)p).getAccountId(); }
    private static char[] toXorChars( String s ) {
        char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 0x25; } return c;
    }

    private static String decodeString(char[] c) {
        for (int i=0,l=c.length; i<l; i++) {
            // Each char is XORed with one of five keys chosen by its index mod 5, so positions 0
            // and 5 share a key. The in-place result is interned, so equal strings share one
            // instance.
            switch(i%5) {
                case 0: c[i] ^= 0x0F; break;
                case 1: c[i] ^= 0x71; break;
                case 2: c[i] ^= 0x6C; break;
                case 3: c[i] ^= 0x2B; break;
                default: c[i] ^= 0x25; break;
            }
        }
        return new String(c).intern();
    }
}
