/*
 * Reworks referential constraints across a fixed set of tables through PatchDbUtil. For a child
 * table the steps are: four generated statements from prepareTable, drops of named constraints,
 * deletion of rows without a matching parent row, then a new foreign key to the parent; each step
 * is given a table, a column, a parent table and a parent column from the strings table. Deleting
 * orphans before adding the key leaves only rows the constraint accepts. apply runs the groups in
 * a fixed order in which every table used as a parent is processed before the tables that
 * reference it, and it ends by possibly changing the shared PatchDbUtil.stopEarly flag.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.util.AbstractLogger;

/**
 * Implements DbSchemaPatch; apply uses the ServerContext only for its start message.
 */
public class Patch20040326i implements DbSchemaPatch {

    /**
     * Links the fragment-26 column of table to the fragment-1 column of the fragment-46 table,
     * deleting rows without a parent first so the added constraint holds for all remaining rows.
     */
    private void applyTable(String table) throws Exception {
        PatchDbUtil.deleteOrphanRows(table, strings[26], strings[46], strings[1]);
        PatchDbUtil.addForeignKeyConstraint(table, strings[26], strings[46], strings[1]);
    }

    /**
     * Runs four statements in order, each fragment 45, table, a middle fragment, table again and
     * an end fragment; for table T the first is strings[45]+T+strings[37]+T+strings[44].
     */
    private void prepareTable(String table) throws Exception {
        PatchDbUtil.execute(new StringBuffer().append(strings[45]).append(table).append(strings[37]).append(table).append(strings[44]).toString());
        PatchDbUtil.execute(new StringBuffer().append(strings[45]).append(table).append(strings[41]).append(table).append(strings[43]).toString());
        PatchDbUtil.execute(new StringBuffer().append(strings[45]).append(table).append(strings[42]).append(table).append(strings[40]).toString());
        PatchDbUtil.execute(new StringBuffer().append(strings[45]).append(table).append(strings[39]).append(table).append(strings[38]).toString());
    }

    public void apply(ServerContext ctx) throws Exception {
        // Read on entry and used only at the end to choose the new value of PatchDbUtil.stopEarly.
        boolean stopEarly = PatchDbUtil.stopEarly;

        ctx.getRegistry().logMessage(1, strings[11]);

        // The fragment-0 table gets its own key first because the next group references it.
        prepareTable(strings[0]);
        applyTable(strings[0]);

        prepareTable(strings[14]);

        // Old constraints on this table are dropped before orphans are removed and the new key to
        // the fragment-0 table is added.
        PatchDbUtil.dropConstraint(strings[14], strings[27]);
        PatchDbUtil.dropConstraint(strings[14], strings[9]);
        PatchDbUtil.deleteOrphanRows(strings[14], strings[4], strings[0], strings[1]);
        PatchDbUtil.addForeignKeyConstraint(strings[14], strings[4], strings[0], strings[1]);

        // References the fragment-14 table, whose key was added in the group just above.
        prepareTable(strings[7]);
        PatchDbUtil.dropConstraint(strings[7], strings[28]);
        PatchDbUtil.deleteOrphanRows(strings[7], strings[4], strings[14], strings[1]);
        PatchDbUtil.addForeignKeyConstraint(strings[7], strings[4], strings[14], strings[1]);

        prepareTable(strings[33]);

        applyTable(strings[33]);

        // Same pattern as before: parent fragment 33 done just above, four old constraints
        // dropped, then orphans removed and the key added.
        prepareTable(strings[25]);

        PatchDbUtil.dropConstraint(strings[25], strings[22]);
        PatchDbUtil.dropConstraint(strings[25], strings[32]);
        PatchDbUtil.dropConstraint(strings[25], strings[20]);
        PatchDbUtil.dropConstraint(strings[25], strings[21]);
        PatchDbUtil.deleteOrphanRows(strings[25], strings[4], strings[33], strings[1]);
        PatchDbUtil.addForeignKeyConstraint(strings[25], strings[4], strings[33], strings[1]);

        prepareTable(strings[19]);
        applyTable(strings[19]);

        // Parent is the fragment-19 table processed just above.
        prepareTable(strings[29]);

        PatchDbUtil.dropConstraint(strings[29], strings[23]);
        PatchDbUtil.dropConstraint(strings[29], strings[34]);
        PatchDbUtil.dropConstraint(strings[29], strings[18]);
        PatchDbUtil.dropConstraint(strings[29], strings[12]);
        PatchDbUtil.deleteOrphanRows(strings[29], strings[4], strings[19], strings[1]);
        PatchDbUtil.addForeignKeyConstraint(strings[29], strings[4], strings[19], strings[1]);

        prepareTable(strings[36]);
        applyTable(strings[36]);

        // The fragment-35 and fragment-31 tables both reference the fragment-36 table set up just
        // before them.
        prepareTable(strings[35]);
        PatchDbUtil.deleteOrphanRows(strings[35], strings[4], strings[36], strings[1]);
        PatchDbUtil.addForeignKeyConstraint(strings[35], strings[4], strings[36], strings[1]);

        prepareTable(strings[31]);
        PatchDbUtil.deleteOrphanRows(strings[31], strings[4], strings[36], strings[1]);
        PatchDbUtil.addForeignKeyConstraint(strings[31], strings[4], strings[36], strings[1]);

        prepareTable(strings[30]);
        applyTable(strings[30]);

        // Parent is the fragment-30 table handled just above.
        prepareTable(strings[3]);

        PatchDbUtil.dropConstraint(strings[3], strings[15]);
        PatchDbUtil.dropConstraint(strings[3], strings[24]);
        PatchDbUtil.deleteOrphanRows(strings[3], strings[4], strings[30], strings[1]);
        PatchDbUtil.addForeignKeyConstraint(strings[3], strings[4], strings[30], strings[1]);

        // For these four tables the name in fragment 26, the same column that applyTable links, is
        // dropped first, and prepareTable is not run for them.
        PatchDbUtil.dropConstraint(strings[17], strings[26]);
        applyTable(strings[17]);

        PatchDbUtil.dropConstraint(strings[8], strings[26]);
        PatchDbUtil.dropConstraint(strings[8], strings[2]);
        applyTable(strings[8]);

        PatchDbUtil.dropConstraint(strings[13], strings[26]);
        applyTable(strings[13]);

        PatchDbUtil.dropConstraint(strings[6], strings[26]);
        PatchDbUtil.dropConstraint(strings[6], strings[16]);
        applyTable(strings[6]);

        // Only a drop here; no new key is added for this table.
        PatchDbUtil.dropConstraint(strings[10], strings[5]);

        // When AbstractLogger.count is non-zero, PatchDbUtil.stopEarly becomes the opposite of its
        // value on entry; if that makes it true, loops that read it, such as those in
        // Patch20040326h, stop after their first element.
        if (AbstractLogger.count != 0) {
            PatchDbUtil.stopEarly = !stopEarly;
        }
    }

    /**
     * Statement fragments, table, column and constraint names, decoded once at class load; apply
     * and the helpers refer to them only by index, so positions must not change.
     */
    private static String[] strings = {decodeString(toXorChars("")), /*0*/
                                       decodeString(toXorChars("")), /*1*/
                                       decodeString(toXorChars("")), /*2*/
                                       decodeString(toXorChars("")), /*3*/
                                       decodeString(toXorChars("")), /*4*/
                                       decodeString(toXorChars("")), /*5*/
                                       decodeString(toXorChars("")), /*6*/
                                       decodeString(toXorChars("")), /*7*/
                                       decodeString(toXorChars("")), /*8*/
                                       decodeString(toXorChars("")), /*9*/
                                       decodeString(toXorChars("")), /*10*/
                                       decodeString(toXorChars("")), /*11*/
                                       decodeString(toXorChars("")), /*12*/
                                       decodeString(toXorChars("")), /*13*/
                                       decodeString(toXorChars("")), /*14*/
                                       decodeString(toXorChars("")), /*15*/
                                       decodeString(toXorChars("")), /*16*/
                                       decodeString(toXorChars("")), /*17*/
                                       decodeString(toXorChars("")), /*18*/
                                       decodeString(toXorChars("")), /*19*/
                                       decodeString(toXorChars("")), /*20*/
                                       decodeString(toXorChars("")), /*21*/
                                       decodeString(toXorChars("")), /*22*/
                                       decodeString(toXorChars("")), /*23*/
                                       decodeString(toXorChars("")), /*24*/
                                       decodeString(toXorChars("")), /*25*/
                                       decodeString(toXorChars("")), /*26*/
                                       decodeString(toXorChars("")), /*27*/
                                       decodeString(toXorChars("")), /*28*/
                                       decodeString(toXorChars("")), /*29*/
                                       decodeString(toXorChars("")), /*30*/
                                       decodeString(toXorChars("")), /*31*/
                                       decodeString(toXorChars("")), /*32*/
                                       decodeString(toXorChars("")), /*33*/
                                       decodeString(toXorChars("")), /*34*/
                                       decodeString(toXorChars("")), /*35*/
                                       decodeString(toXorChars("")), /*36*/
                                       decodeString(toXorChars("")), /*37*/
                                       decodeString(toXorChars("")), /*38*/
                                       decodeString(toXorChars("")), /*39*/
                                       decodeString(toXorChars("")), /*40*/
                                       decodeString(toXorChars("")), /*41*/
                                       decodeString(toXorChars("")), /*42*/
                                       decodeString(toXorChars("")), /*43*/
                                       decodeString(toXorChars("")), /*44*/
                                       decodeString(toXorChars("")), /*45*/
                                       decodeString(toXorChars("")), /*46*/};

    // Single-character strings get an extra XOR before decoding.
    private static char[] toXorChars(String str) {
        char[] ret = str.toCharArray();

        if (ret.length < 2) {
            ret[0] ^= 0x7d;
        }

        // Inputs of two or more characters come back unchanged.
        return ret;
    }

    // XOR-decodes the characters with a repeating five-value key.
    private static String decodeString(char[] ca) {
        int len = ca.length;
        for (int i = 0; i < len; i++) {
            int by;
            // The key repeats every five characters; index 8 gives 8 % 5 = 3 and is XORed with 11.
            switch (i % 5) {
                case 0:
                    by = 123;
                    break;
                case 1:
                    by = 73;
                    break;
                case 2:
                    by = 101;
                    break;
                case 3:
                    by = 11;
                    break;
                default:
                    by = 125;
                    break;
            }
            ca[i] = (char) (ca[i] ^ by);
        }
        // intern() makes equal decoded strings share a single instance.
        return new String(ca).intern();
    }
}
