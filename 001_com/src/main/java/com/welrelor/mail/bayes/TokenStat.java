/*
 * Holds one token's count and the millisecond time it was last touched. It reads and writes them
 * as an int followed by a long, and the reading constructor must keep that order to match save.
 */
package com.welrelor.mail.bayes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

class TokenStat {
    long timestamp;
    int count;

    TokenStat( TokenDatabase parent, DataInputStream in ) throws Exception {
        count = in.readInt();
        timestamp = in.readLong();
    }

    void save( DataOutputStream out ) throws Exception {
        out.writeInt( count );
        out.writeLong( timestamp );
    }

    TokenStat( TokenDatabase parent ) {
    }

    public String toString() {
        return new StringBuffer().append( Integer.toString( count ) ).append( " " ).append("[" ).append( new Date(timestamp) ).append( "]" ).toString();
    }
}
