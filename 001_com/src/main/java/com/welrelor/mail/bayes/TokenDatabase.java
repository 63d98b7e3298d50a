/*
 * Maps token strings to TokenStat entries, each holding a count and a last-use timestamp. getCount
 * and setCount refresh the timestamp of the entry they touch, and trimTo uses those timestamps to
 * evict the least recently touched tokens. load and save use a stream made of a version int
 * followed by one UTF key and its TokenStat per entry. BayesEngine stores this stream in its zip
 * entries.
 */
package com.welrelor.mail.bayes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class TokenDatabase extends HashMap
{
    /**
     * Removes size() - size entries with the smallest timestamps, and does nothing when the map
     * already fits. Example: 1000 entries trimmed to 800 lose the 200 oldest.
     */
    public void trimTo( int size ) {
        long count = size() - size;

        if (count > 0) {
            // rank entries by their 'age'
            TreeSet oldest = new TreeSet( new AgeComparator() );
            oldest.addAll( entrySet() );

            Iterator removeFrom = oldest.iterator();

            while (count > 0 && removeFrom.hasNext()) {

                // Extract another oldest token and remove it
                // from the data set. We don't check the 'age'
                // of the token here, so this method may remove
                // very recently used tokens if the size of the db
                // is way above the given limit.
                Map.Entry toBeRemoved = (Map.Entry)removeFrom.next();
                remove( toBeRemoved.getKey() );
                --count;
            }
        }
    }

    
    public void load( InputStream source ) throws Exception {
        BufferedInputStream buffer = new BufferedInputStream( source );
        DataInputStream reader = new DataInputStream( buffer );

        int version = reader.readInt();
        if (version != VERSION) {
            throw new Exception( "Wrong version of the antispam database: " + version );
        }

        // Reading stops when no bytes are reported as available, or when the stream ends partway
        // through an entry. A duplicate key keeps the stat read last.
        while (reader.available() > 0) {
            try {
                super.put(
                    reader.readUTF(),
                    new TokenStat( this, reader ) );
            } catch(EOFException eox) {
                break;
            }
        }
    }

    public void save( OutputStream out ) throws Exception {
        BufferedOutputStream buffer = new BufferedOutputStream( out );
        DataOutputStream writer = new DataOutputStream( buffer );
        writer.writeInt( VERSION );

        Iterator iter = entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry item = (Map.Entry)iter.next();
            writer.writeUTF( (String)item.getKey() );
            TokenStat stat = (TokenStat)item.getValue();
            stat.save( writer );
        }
        // Flushes without closing, so the caller's stream stays open.
        writer.flush();
    }

    public int getCount( Object key ) {
        // Returns -1 for an unknown key.
        return touch((TokenStat)super.get(key));
    }

    public int setCount( Object key, int count ) {
        // Replaces any existing stat with a fresh one stamped with the current time. Returns the
        // previous count, or -1 if the key was new.
        TokenStat stat = new TokenStat( this );
        stat.count = count;
        stat.timestamp = System.currentTimeMillis();
        return touch((TokenStat)super.put( key, stat ));
    }

    private int touch( TokenStat old ) {
        if (old != null) {
            old.timestamp = System.currentTimeMillis();
            return old.count;
        } else {
            return -1;
        }
    }

    private static final int VERSION = 1;
}
