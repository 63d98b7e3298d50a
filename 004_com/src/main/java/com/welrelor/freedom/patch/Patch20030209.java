/*
 * Runs a one-off database schema patch. apply stores the context, records an entry in the
 * context's registry under id 1, then runs runMigrations. runMigrations reads the dialect code and
 * runs a fixed list of SQL updates for that dialect, taken from a static string table that is
 * unmasked once at class load. Some statements have the current time appended, and
 * UserManager2.logAccountCreation is called after each branch's first statement. Codes other than
 * 0, 1 and 2 end in an exception, and dialect 2 gets one more statement after the switch.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.user.UserManager2;

/**
 * A schema patch with one entry point, apply, and an empty finish hook; all SQL runs inside apply.
 */
public class Patch20030209 implements DbSchemaPatch {

    private ServerContext context;

    /**
     * Shared, static table of SQL text and messages; it is filled once in the static block below
     * and only read afterwards, by index and out of order.
     */
    private static String[] strings;
    static {
        // Size 65 matches indices 0 to 64, and each index is assigned exactly once below.
        strings = new String[65];
        // length < 2 -> XOR key 69
        strings[0] = unmaskString(splitChars(""));
        strings[1] = unmaskString(splitChars(""));
        strings[2] = unmaskString(splitChars(""));
        strings[3] = unmaskString(splitChars(""));
        strings[4] = unmaskString(splitChars(""));
        strings[5] = unmaskString(splitChars(""));
        strings[6] = unmaskString(splitChars(""));
        strings[7] = unmaskString(splitChars(""));
        strings[8] = unmaskString(splitChars(""));
        strings[9] = unmaskString(splitChars(""));
        strings[10] = unmaskString(splitChars(""));
        strings[11] = unmaskString(splitChars(""));
        strings[12] = unmaskString(splitChars(""));
        strings[13] = unmaskString(splitChars(""));
        strings[14] = unmaskString(splitChars(""));
        strings[15] = unmaskString(splitChars(""));
        strings[16] = unmaskString(splitChars(""));
        strings[17] = unmaskString(splitChars(""));
        strings[18] = unmaskString(splitChars(""));
        strings[19] = unmaskString(splitChars(""));
        strings[20] = unmaskString(splitChars(""));
        strings[21] = unmaskString(splitChars(""));
        strings[22] = unmaskString(splitChars(""));
        strings[23] = unmaskString(splitChars(""));
        strings[24] = unmaskString(splitChars(""));
        strings[25] = unmaskString(splitChars(""));
        strings[26] = unmaskString(splitChars(""));
        strings[27] = unmaskString(splitChars(""));
        strings[28] = unmaskString(splitChars(""));
        strings[29] = unmaskString(splitChars(""));
        strings[30] = unmaskString(splitChars(""));
        strings[31] = unmaskString(splitChars(""));
        strings[32] = unmaskString(splitChars(""));
        strings[33] = unmaskString(splitChars(""));
        strings[34] = unmaskString(splitChars(""));
        strings[35] = unmaskString(splitChars(""));
        strings[36] = unmaskString(splitChars(""));
        strings[37] = unmaskString(splitChars(""));
        strings[38] = unmaskString(splitChars(""));
        strings[39] = unmaskString(splitChars(""));
        strings[40] = unmaskString(splitChars(""));
        strings[41] = unmaskString(splitChars(""));
        strings[42] = unmaskString(splitChars(""));
        strings[43] = unmaskString(splitChars(""));
        strings[44] = unmaskString(splitChars(""));
        strings[45] = unmaskString(splitChars(""));
        strings[46] = unmaskString(splitChars(""));
        strings[47] = unmaskString(splitChars(""));
        strings[48] = unmaskString(splitChars(""));
        strings[49] = unmaskString(splitChars(""));
        strings[50] = unmaskString(splitChars(""));
        strings[51] = unmaskString(splitChars(""));
        strings[52] = unmaskString(splitChars(""));
        strings[53] = unmaskString(splitChars(""));
        strings[54] = unmaskString(splitChars(""));
        strings[55] = unmaskString(splitChars(""));
        strings[56] = unmaskString(splitChars(""));
        strings[57] = unmaskString(splitChars(""));
        strings[58] = unmaskString(splitChars(""));
        strings[59] = unmaskString(splitChars(""));
        strings[60] = unmaskString(splitChars(""));
        strings[61] = unmaskString(splitChars(""));
        strings[62] = unmaskString(splitChars(""));
        strings[63] = unmaskString(splitChars(""));
        strings[64] = unmaskString(splitChars(""));
    }

    /**
     * Order matters here: the registry entry is written before any SQL runs, so it already exists
     * if runMigrations throws partway through.
     */
    public void apply(ServerContext context) throws Exception {

        this.context = context;
        // The registry entry uses the fixed id 1 and table entry 0.
        context.getRegistry().record(1, strings[0]);

        runMigrations();
    }

    /**
     * Only delegates to UserManager2.logAccountCreation with the run's timestamp and the flag
     * true; each dialect branch calls it right after its first statement.
     */
    private void removeSnapshots(long now) throws Exception {
        UserManager2.logAccountCreation(now, true);
    }

    /**
     * Statements run one at a time, each built, prepared and executed in order, and the first
     * exception stops the rest. Earlier statements are not undone here.
     */
    private void runMigrations() throws Exception {

        // Read once, so every statement with a timestamp and the logAccountCreation call in one
        // run share the same value.
        long now = RuntimeContext.getProvider()
                .currentTime();

        // each dialect runs its own statements; with the flag set, execution falls through
        switch (DatabaseDialect.getDialectCode()) {
            case 1:
                new SimpleUpdate(strings[58]).prepare()
                        .execute();
                removeSnapshots(now);
                new SimpleUpdate(strings[39]).prepare()
                        .execute();
                // String concatenation appends the decimal digits of now to the statement text;
                // for example, now = 1000 adds the characters 1000.
                new SimpleUpdate(strings[59] + now).prepare()
                        .execute();
                new SimpleUpdate(strings[22]).prepare()
                        .execute();
                new SimpleUpdate(strings[32]).prepare()
                        .execute();
                new SimpleUpdate(strings[56]).prepare()
                        .execute();
                new SimpleUpdate(strings[57] + now).prepare()
                        .execute();
                new SimpleUpdate(strings[12]).prepare()
                        .execute();
                new SimpleUpdate(strings[45]).prepare()
                        .execute();
                new SimpleUpdate(strings[34]).prepare()
                        .execute();
                new SimpleUpdate(strings[27]).prepare()
                        .execute();
                new SimpleUpdate(strings[14]).prepare()
                        .execute();
                new SimpleUpdate(strings[16]).prepare()
                        .execute();
                new SimpleUpdate(strings[33]).prepare()
                        .execute();
                new SimpleUpdate(strings[50]).prepare()
                        .execute();
                new SimpleUpdate(strings[64]).prepare()
                        .execute();
                // When stopEarly is false, break leaves the switch here, so only dialect 1's
                // statements run.
                if (!PatchDbUtil.stopEarly) {
                    break;
                }
            // Dialect 0 follows the same pattern as dialect 1: one statement, the
            // logAccountCreation call, then the rest, with two statements stamped with now.
            case 0:
                new SimpleUpdate(strings[13]).prepare()
                        .execute();
                removeSnapshots(now);
                new SimpleUpdate(strings[43]).prepare()
                        .execute();
                new SimpleUpdate(strings[6] + now).prepare()
                        .execute();
                new SimpleUpdate(strings[51]).prepare()
                        .execute();
                new SimpleUpdate(strings[62]).prepare()
                        .execute();
                new SimpleUpdate(strings[35]).prepare()
                        .execute();
                new SimpleUpdate(strings[38] + now).prepare()
                        .execute();
                new SimpleUpdate(strings[44]).prepare()
                        .execute();
                new SimpleUpdate(strings[20]).prepare()
                        .execute();
                new SimpleUpdate(strings[23]).prepare()
                        .execute();
                new SimpleUpdate(strings[47]).prepare()
                        .execute();
                new SimpleUpdate(strings[18]).prepare()
                        .execute();
                new SimpleUpdate(strings[53]).prepare()
                        .execute();
                new SimpleUpdate(strings[15]).prepare()
                        .execute();
                // Same exit rule as dialect 1: break unless stopEarly is set.
                if (!PatchDbUtil.stopEarly) {
                    break;
                }
            // Dialect 2 has the longest list, with three statements stamped with now. It also gets
            // one more statement after the switch.
            case 2:
                new SimpleUpdate(strings[5]).prepare()
                        .execute();
                removeSnapshots(now);
                new SimpleUpdate(strings[24]).prepare()
                        .execute();
                new SimpleUpdate(strings[49]).prepare()
                        .execute();
                new SimpleUpdate(strings[55]).prepare()
                        .execute();
                new SimpleUpdate(strings[37]).prepare()
                        .execute();
                new SimpleUpdate(strings[25]).prepare()
                        .execute();
                new SimpleUpdate(strings[9]).prepare()
                        .execute();
                new SimpleUpdate(strings[60]).prepare()
                        .execute();
                new SimpleUpdate(strings[10]).prepare()
                        .execute();
                new SimpleUpdate(strings[63]).prepare()
                        .execute();
                new SimpleUpdate(strings[42]).prepare()
                        .execute();
                new SimpleUpdate(strings[21]).prepare()
                        .execute();
                new SimpleUpdate(strings[11]).prepare()
                        .execute();
                new SimpleUpdate(strings[40]).prepare()
                        .execute();
                new SimpleUpdate(strings[61]).prepare()
                        .execute();
                new SimpleUpdate(strings[4]).prepare()
                        .execute();
                new SimpleUpdate(strings[26]).prepare()
                        .execute();
                new SimpleUpdate(strings[19]).prepare()
                        .execute();
                new SimpleUpdate(strings[54]).prepare()
                        .execute();
                new SimpleUpdate(strings[17]).prepare()
                        .execute();
                new SimpleUpdate(strings[46]).prepare()
                        .execute();
                new SimpleUpdate(strings[29]).prepare()
                        .execute();
                new SimpleUpdate(strings[28]).prepare()
                        .execute();
                new SimpleUpdate(strings[7] + now).prepare()
                        .execute();
                new SimpleUpdate(strings[3]).prepare()
                        .execute();
                new SimpleUpdate(strings[8]).prepare()
                        .execute();
                new SimpleUpdate(strings[1] + now).prepare()
                        .execute();
                new SimpleUpdate(strings[41]).prepare()
                        .execute();
                new SimpleUpdate(strings[31]).prepare()
                        .execute();
                new SimpleUpdate(strings[36]).prepare()
                        .execute();
                new SimpleUpdate(strings[52]).prepare()
                        .execute();
                new SimpleUpdate(strings[2]).prepare()
                        .execute();
                // Without break, control would reach default and throw after all of dialect 2's
                // updates had run.
                if (!PatchDbUtil.stopEarly) {
                    break;
                }
            // Reached directly for any code other than 0, 1 or 2, so an unknown dialect runs no
            // SQL at all; entry 30 is the exception message.
            default:
                throw new Exception(strings[30]);
        }
        // getDialectCode is read a second time here; this step runs only when the switch finished
        // without throwing and the code is still 2.
        if (DatabaseDialect.getDialectCode() == 2) {
            new SimpleUpdate(strings[48]).prepare()
                    .execute();
        }

    }

    /**
     * Does nothing; everything in this patch happens during apply.
     */
    public void finish() {

    }

    // undoes the five-key XOR mask
    private static String unmaskString(char[] chars) {
        // Works in place on the array it is given and reuses it for the result, so it needs a
        // fresh array each call, which splitChars supplies.
        for (int i = 0, len = chars.length; i < len; i++) {
            // The key is chosen by position modulo 5 and repeats every five characters: for
            // example, i = 7 gives 7 % 5 = 2, so key 0x1c, and i = 4 gives key 0x45.
            chars[i] = (char) (chars[i] ^ ((i % 5) == 0 ? 0x3f : (i % 5) == 1 ? 0x54 : (i % 5) == 2 ? 0x1c : (i % 5) == 3 ? 0x62 : 0x45));
        }
        // intern returns the JVM's canonical instance, so equal table entries share one String
        // object.
        return new String(chars).intern();
    }

    /**
     * Turns the input into a char array for unmaskString; inputs shorter than two characters get
     * an extra XOR on their first character before that.
     */
    private static char[] splitChars(String str) {
        // toCharArray returns a new array, so the in-place XOR later never changes the source
        // string.
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= (char) 69;
        }
        return chars;
    }

}
