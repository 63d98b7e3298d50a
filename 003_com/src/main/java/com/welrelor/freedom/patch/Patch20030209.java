/*
 * Runs one database schema patch. apply records the context, logs one message and hands off to
 * applyPatchSteps. That method picks a block of SQL statements by the dialect code from
 * DatabaseType and runs them in a fixed order, each built from the static strings table. Some
 * statements have the current time appended, and purgeBefore is called with that same time after
 * each block's first statement. The shared stop flag from PatchDbUtil decides whether a block
 * stops at its break or falls into the next block.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.AccountManager;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20030209 implements DbSchemaPatch {

    private ServerContext context;

    /**
     * Passes the timestamp straight to AccountManager.insertAccountRecord with true as the second
     * argument, and lets any exception propagate so the patch aborts mid-sequence.
     */
    private void purgeBefore(long timestamp) throws Exception {
        AccountManager.insertAccountRecord(timestamp, true);
    }

    /**
     * Statement texts and messages, filled once when the class loads by running each literal
     * through unmask and then decode; the steps below pick entries only by their fixed index.
     */
    private static String[] strings = {
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask(""))
        };

    private void applyPatchSteps() throws Exception {
        // Read once, so a change to the flag while the steps run has no effect on which blocks
        // execute.
        boolean insideWindow = PatchDbUtil.stopRequested;
        // Captured once so every statement and purge call in this run sees the same time value.
        long lastPurgeTimestamp = RuntimeState.current().currentTime();
        // when the flag is set, each dialect's steps fall through into the next ones
        switch(DatabaseType.getDialectCode()) {
        // Order within a block matters, since each statement executes as soon as it is built and
        // the next one runs only if the previous did not throw.
        case 1:
            new NamedStatement(strings[54]).build().execute();
            // Runs after the block's first statement and before the rest, using the timestamp
            // captured above.
            purgeBefore(lastPurgeTimestamp);
            new NamedStatement(strings[12]).build().execute();
            // The long is appended in decimal by string concatenation, so with a time of 1234 the
            // statement text ends in "1234".
            new NamedStatement(strings[40]+lastPurgeTimestamp).build().execute();
            new NamedStatement(strings[39]).build().execute();
            new NamedStatement(strings[32]).build().execute();
            new NamedStatement(strings[60]).build().execute();
            new NamedStatement(strings[6]+lastPurgeTimestamp).build().execute();
            new NamedStatement(strings[50]).build().execute();
            new NamedStatement(strings[49]).build().execute();
            new NamedStatement(strings[10]).build().execute();
            new NamedStatement(strings[28]).build().execute();
            new NamedStatement(strings[18]).build().execute();
            new NamedStatement(strings[55]).build().execute();
            new NamedStatement(strings[21]).build().execute();
            new NamedStatement(strings[17]).build().execute();
            new NamedStatement(strings[61]).build().execute();
            // With the flag false, dialect 1 runs only its own block; with it true, control
            // continues into the dialect 0 block and then the dialect 2 block.
            if(!insideWindow) break;
        // Reached directly for dialect 0, or by fall-through from dialect 1 when the flag is set.
        case 0:
            new NamedStatement(strings[23]).build().execute();
            purgeBefore(lastPurgeTimestamp);
            new NamedStatement(strings[44]).build().execute();
            new NamedStatement(strings[52]+lastPurgeTimestamp).build().execute();
            new NamedStatement(strings[35]).build().execute();
            new NamedStatement(strings[9]).build().execute();
            new NamedStatement(strings[53]).build().execute();
            new NamedStatement(strings[2]+lastPurgeTimestamp).build().execute();
            new NamedStatement(strings[16]).build().execute();
            new NamedStatement(strings[20]).build().execute();
            new NamedStatement(strings[42]).build().execute();
            new NamedStatement(strings[47]).build().execute();
            new NamedStatement(strings[33]).build().execute();
            new NamedStatement(strings[58]).build().execute();
            new NamedStatement(strings[48]).build().execute();
            if(!insideWindow) break;
        // Largest block, with two statements carrying the timestamp near its end rather than near
        // its start.
        case 2:
            new NamedStatement(strings[5]).build().execute();
            purgeBefore(lastPurgeTimestamp);
            new NamedStatement(strings[57]).build().execute();
            new NamedStatement(strings[41]).build().execute();
            new NamedStatement(strings[3]).build().execute();
            new NamedStatement(strings[14]).build().execute();
            new NamedStatement(strings[25]).build().execute();
            new NamedStatement(strings[36]).build().execute();
            new NamedStatement(strings[15]).build().execute();
            new NamedStatement(strings[46]).build().execute();
            new NamedStatement(strings[30]).build().execute();
            new NamedStatement(strings[7]).build().execute();
            new NamedStatement(strings[38]).build().execute();
            new NamedStatement(strings[45]).build().execute();
            new NamedStatement(strings[37]).build().execute();
            new NamedStatement(strings[62]).build().execute();
            new NamedStatement(strings[27]).build().execute();
            new NamedStatement(strings[29]).build().execute();
            new NamedStatement(strings[63]).build().execute();
            new NamedStatement(strings[43]).build().execute();
            new NamedStatement(strings[34]).build().execute();
            new NamedStatement(strings[19]).build().execute();
            new NamedStatement(strings[64]).build().execute();
            new NamedStatement(strings[26]).build().execute();
            new NamedStatement(strings[13]+lastPurgeTimestamp).build().execute();
            new NamedStatement(strings[24]).build().execute();
            new NamedStatement(strings[11]).build().execute();
            new NamedStatement(strings[1]+lastPurgeTimestamp).build().execute();
            new NamedStatement(strings[22]).build().execute();
            new NamedStatement(strings[8]).build().execute();
            new NamedStatement(strings[51]).build().execute();
            new NamedStatement(strings[56]).build().execute();
            new NamedStatement(strings[59]).build().execute();
            if(!insideWindow) break;
        // Any dialect code other than 0, 1 or 2 lands here and throws with strings[31] as the
        // message. When the flag is set, every block falls through to here, so the switch always
        // ends by throwing.
        default:
            throw new Exception(strings[31]);
        }
        // Runs only after a dialect 2 block that ended with break, since every other path that
        // reaches this point has thrown.
        if(DatabaseType.getDialectCode() == 2) {
            new NamedStatement(strings[4]).build().execute();
        }
    }

    /**
     * Stores the context before any steps run, then logs at level 1 before touching the database.
     */
    public void apply(ServerContext ctx) throws Exception {
        this.context = ctx;
        ctx.getErrorLogger().log(1, strings[0]);
        applyPatchSteps();
    }

    /**
     * Holds no resources, so there is nothing to free here.
     */
    public void release() {
    }

    // first stage of string decoding: flips the first char of very short inputs
    private static char[] unmask(String s) {
        char[] x = s.toCharArray();
        // Only an input of length one has its single char XORed with 55 before decode applies its
        // own key to that position as well.
        if(x.length < 2) x[0] ^= 55;
        return x;
    }

    // second stage of string decoding: cyclic five-key XOR
    private static String decode(char[] x) {
        // XORs each char in place with a key chosen by its position modulo 5, cycling 40, 16, 127,
        // 85, 55; for example, index 7 gives 7 % 5 = 2 and key 127. XOR undoes itself, so applying
        // the same key twice restores the char.
        int l = x.length;
        for(int i = 0; i < l; i++) {
            switch(i % 5) {
            case 0:
                x[i] ^= 40;
                break;
            case 1:
                x[i] ^= 16;
                break;
            case 2:
                x[i] ^= 127;
                break;
            case 3:
                x[i] ^= 85;
                break;
            default:
                x[i] ^= 55;
                break;
            }
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(x).intern();
    }
}
