package com.welrelor.freedom.accounts;

import com.welrelor.freedom.sql.EntryStoreBase;
import com.welrelor.persistency.SqlPersistentObject;

class LengthCounterAdapter extends EntryStoreBase {
    private static String[] labels = new String[] { decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ) };
    @Override protected SqlPersistentObject createRow() throws Exception { return new Community(); }
    @Override protected String getTableName() { return labels[0]; }
    @Override protected String getKeyColumn() { return labels[1]; }
    @Override protected void setOwnerId( Object p, long a ) throws Exception { ((Community)p).setDomainId( a ); }
    @Override protected long fetchOwnerId( Object p ) throws Exception { return ((Community)p).getOwnerId(); }
    private static char[] toXorChars( String s ) {
        char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 0x3A; } return c;
    }

    private static String decodeString(char[] c) {
        for (int i=0,l=c.length; i<l; i++) {
            // Positions where i % 5 is 2 or 3 use the same key. The cycle still repeats every five
            // chars, but it holds only four distinct keys.
            switch(i%5) {
                case 0: c[i] ^= 0x59; break;
                case 1: c[i] ^= 0x31; break;
                case 2: c[i] ^= 0x1E; break;
                case 3: c[i] ^= 0x1E; break;
                default: c[i] ^= 0x3A; break;
            }
        }
        return new String(c).intern();
    }
}
