package com.welrelor.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

/**
 * Statistics kept for one cached string.
 */
class CacheEntry {
    /**
     * Labels for string fragments
     */
    private static String[] labels = new String[] {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };
    /**
     * Weight of the string.
     */
    double weight;
    /**
     * Number of recorded spam observations.
     */
    int spamCount;
    /**
     * Number of recorded ham observations.
     */
    int hamCount;

    /**
     * Time in milliseconds at which the string was last touched.
     */
    long timestamp;

    /**
     * Format for display purposes.
     * @return pretty string
     */
    public String toString() {
        return labels[2]+spamCount+labels[0]+hamCount+labels[1]+(new Date(timestamp));
    }

    /**
     * Write this string's statistics to a stream.
     * @param out stream to which to write
     * @throws Exception To describe if something went wrong
     */
    void writeTo(DataOutputStream out) throws Exception {
        out.writeInt(spamCount);
        out.writeInt(hamCount);
        out.writeLong(this.timestamp);
    }

    /**
     * Construct a CacheEntry with all statistics initialized to 0.
     */
    CacheEntry() {
    }

    /**
     * Create a CacheEntry reading statistics from a stream.
     * @param in stream to read CacheEntry out of.
     * @throws Exception general error trap
     */
    CacheEntry(DataInputStream in) throws Exception {
        this.spamCount = in.readInt();
        this.hamCount = in.readInt();
        this.timestamp = in.readLong();
    }

    /**
     * Return number of recorded spam observations.
     * @return number of recorded spam observations
     */
    public int getSpamCount() {
        return spamCount;
    }
    /**
     * Record another spam observation.
     * @param newTimestamp not used
     */
    public void recordSpam(long newTimestamp) {
        this.spamCount++;
    }
    /**
     * Return number of recorded ham observations.
     * @return number of recorded ham observations
     */
    public int getHamCount() {
        return hamCount;
    }
    /**
     * Record another ham observation.
     * @param newTimestamp not used
     */
    public void recordHam(long newTimestamp) {
        this.hamCount++;
    }

    /**
     * Return the time at which the string was last touched.
     * @return last touch time in millis, as for System.currentTimeMillis
     */
    public long getTimestamp() {
        return timestamp;
    }
    /**
     * Return the weight of the string.
     * @return weight of the string.
     */
    public double getWeight() {
        return weight;
    }
    /**
     * Set the CacheEntry's weight.
     * @param newWeight New weight of the string.
     */
    public void setWeight(double newWeight) {
        this.weight = newWeight;
    }

    /**
     * Set the CacheEntry's timestamp to now.
     */
    public void touch() {
        this.timestamp = System.currentTimeMillis();
    }

    private static char[] toXorChars(String s) {
        char[] escaped = s.toCharArray();
        if(escaped.length<2) escaped[0] ^= 2;
        return escaped;
    }

    // XOR each character with a five-character repeating key.
    private static String xorDecode(final char[] escaped) {
        char escapedCh;
        for(int i=0,length=escaped.length;length>i;i++) {
            escapedCh = escaped[i];
switch(i%5) {
    case 0:
        escaped[i] = (char)( escapedCh^(char)114 );
        break;
    case 1:
        escaped[i] = (char)( escapedCh^(char)38 );
        break;
    case 2:
        escaped[i] = (char)( escapedCh^(char)21 );
        break;
    case 3:
        escaped[i] = (char)( escapedCh^(char)('?') );
        break;
    default:
        escaped[i] = (char)( escapedCh^(char)2 );
        break;
}
        }
        return new String(escaped).intern();
    }
}
