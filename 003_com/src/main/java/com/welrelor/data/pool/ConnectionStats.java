/*
 * Records, for one pooled connection, when and by which thread it was acquired and which SQL is
 * running and last finished, as epoch milliseconds. markAcquired and reset bracket a lease,
 * beginSql and endSql bracket each statement, and toString renders a multi-line report with ages
 * in whole seconds, or a fixed text when idle. A non-null thread is what counts as in use.
 */
package com.welrelor.data.pool;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectionStats {

    private long acquiredAt;
    private Thread thread;
    private String currentSql;
    private long currentSqlAt;
    private String lastSql;
    private long lastSqlAt;

    void markAcquired() {
        this.acquiredAt = System.currentTimeMillis();
        this.thread = Thread.currentThread();
    }
    /**
     * Clears every field, returning the entry to the not-in-use state that toString reports with
     * its short text.
     */
    void reset() {
        acquiredAt = 0;
        thread = null;
        currentSql = null;
        currentSqlAt = 0;
        lastSql = null;
        lastSqlAt = 0;
    }
    void beginSql(String sql) {
        currentSql = sql;
        currentSqlAt = System.currentTimeMillis();
    }
    /**
     * Moves the running statement into lastSql; without a prior beginSql, lastSql becomes null.
     */
    void endSql() {
        lastSql = currentSql;
        currentSql = null;
        lastSqlAt = System.currentTimeMillis();
    }

    public long getAcquiredAt() {
        return acquiredAt;
    }

    public Thread getThread() {
        return thread;
    }

    public String getCurrentSql() {
        return currentSql;
    }

    public long getCurrentSqlAt() {
        return currentSqlAt;
    }

    public String getLastSql() {
        return lastSql;
    }

    public long getLastSqlAt() {
        return lastSqlAt;
    }

    @Override
    public String toString() {
        if (isInUse()) {
            StringBuffer buf = new StringBuffer();
            // A new formatter is built on each call rather than kept in a field.
            DateFormat fmt = new SimpleDateFormat(strings[0]);
            buf.append(strings[1] + thread);
            buf.append('\n');
            // Ages use integer division, so a lease acquired 125,400 ms ago shows as 125 seconds.
            buf.append(strings[10] +
                    fmt.format(new Date(acquiredAt)) +
                    strings[3] +
                    ((System.currentTimeMillis() - acquiredAt)/1000) +
                    strings[5]);
            buf.append('\n');
            // Statement lines appear only when recorded: the last finished one first, then the one
            // still running.
            if (lastSql != null) {
                buf.append(strings[4] +
                        lastSql +
                        strings[7] +
                        fmt.format(new Date(lastSqlAt)) +
                        strings[3] +
                        ((System.currentTimeMillis() - lastSqlAt)/1000) +
                        strings[9]);
                buf.append('\n');
            }
            if (currentSql != null) {
                buf.append(strings[8] +
                        currentSql +
                        strings[2] +
                        fmt.format(new Date(currentSqlAt)) +
                        strings[3] +
                        ((System.currentTimeMillis() - currentSqlAt)/1000) +
                        strings[9]);
                buf.append('\n');
            }
            return buf.toString();
        }
        else {
            return strings[6];
        }
    }

    public boolean isInUse() {
        return thread != null;
    }

    private static String strings[] = {
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
     };


    private static char[] toChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x23;
        return chars;
    }
    /**
     * Each char is XORed with one of five keys chosen by its index mod 5, and the result is
     * interned.
     */
    private static String fromChars(char[] chars) {
        char[] cs = chars;
        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i%5) {
                case 0: cs[i] ^= 0x1a; break;
                case 1: cs[i] ^= 0x58; break;
                case 2: cs[i] ^= 0x27; break;
                case 3: cs[i] ^= 0x50; break;
                default: cs[i] ^= 0x23; break;
            }
        }
        String decrypted = new String(cs);
        return decrypted.intern();
    }
}
