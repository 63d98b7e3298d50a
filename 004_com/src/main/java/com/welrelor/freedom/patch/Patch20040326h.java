/*
 * Runs a fixed series of SQL statements against the server database, each assembled from entries
 * of the decoded strings table plus table names, column names and an integer. apply drives the
 * whole sequence: it logs a start message, loads one table's column list into names, issues one
 * generated statement per table through alterTable or alterTableSimple, then builds and runs a
 * statement over a second table's columns, and finally calls migrateValues twice around a fixed
 * statement. alterTableColumns reads names, so apply must fill that field before the first
 * alterTable call. Every failure from SimpleUpdate or SimpleQuery propagates and stops the
 * remaining steps.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Patch20040326h implements ContextPatch {

    /**
     * Column names of the reference table, filled by apply; alterTableColumns leaves out any
     * column whose name matches one of these ignoring case, and while the list is empty nothing is
     * left out.
     */
    ArrayList names = new ArrayList();

    /**
     * Prepares and runs one statement with no parameters; whatever executeUpdate returns is
     * discarded.
     */
    private void execute(String sql) throws Exception {
        new SimpleUpdate(sql).prepareUpdate().executeUpdate();
    }

    /**
     * Uses the same name both as the source of the column list and as the table at the start of
     * the statement.
     */
    private void alterTable(String table, int nextKey, boolean versioned) throws Exception {
        alterTableColumns(table, table, nextKey, versioned);
    }

    /*
     * baseName supplies the column list and the column prefix;
     * table is the name placed at the start of the statement.
     */
    private void alterTableColumns(String baseName, String table, int nextKey, boolean versioned) throws Exception {
        // Read once on entry; when true, each loop below ends after its first element, so at most
        // one column is considered and at most one reference name compared.
        boolean stopEarly = PatchDbUtil.stopEarly;

        ArrayList columnNames = PatchDbUtil.getColumnNames(baseName);

        // Statement head is fragment 28, the target table and fragment 24, followed by fragment 26
        // only for versioned tables.
        StringBuffer s = new StringBuffer(strings[28]).append(table).append(strings[24]);
        if (versioned) {
            s.append(strings[26]);
        }

        // True only for the table named by fragment 30, whose column named by fragment 34 is
        // treated specially below.
        boolean previous = table.equals(strings[30]);

        for (Iterator it = columnNames.iterator(); it.hasNext(); ) {
            String name = (String)it.next();
            boolean newColumn = true;

            // For that one column of that one table the reference check is skipped, so it is
            // emitted even when names contains it.
            if (!previous || !name.equalsIgnoreCase(strings[34])) {
                // columns already present in the reference list are skipped
                for (Iterator itx = names.iterator(); itx.hasNext(); ) {
                    String newName = (String)itx.next();
                    // A match sets the flag false and nothing sets it back, so one hit anywhere in
                    // names is enough to drop the column.
                    if (newName.equalsIgnoreCase(name)) {
                        newColumn = false;
                    }
                    if (stopEarly) {
                        break;
                    }
                }
            }

            if (newColumn) {
                // Each kept column is written qualified, as baseName, a dot and the column name.
                s.append(baseName).append('.').append(name);

                // Only the special column of the fragment-30 table gets fragment 33 appended after
                // its name.
                if (previous && name.equalsIgnoreCase(strings[34])) {
                    s.append(strings[33]);
                }
            }

            if (stopEarly) {
                break;
            }
        }

        // Tail is fragments 29, 31 and 32 around two copies of baseName, then nextKey as decimal
        // text; with nextKey 9 the statement ends in 9.
        s.append(strings[29]).append(baseName).append(strings[31]).append(baseName).append(strings[32]).append(nextKey);

        execute(s.toString());
    }

    private void alterTableSimple(String tableName, int nextKey, boolean versioned) throws Exception {
        // Variant with no column list: fragment 25, the table, fragment 24, optional fragment 26,
        // fragment 27, then nextKey.
        StringBuffer s = new StringBuffer(strings[25]).append(tableName).append(strings[24]);
        if (versioned) {
            s.append(strings[26]);
        }
        s.append(strings[27]).append(nextKey);

        execute(s.toString());
    }


    public void apply(ServerContext ctx) throws Exception {
        boolean stopEarly = PatchDbUtil.stopEarly;

        ctx.getRegistry().logMessage(1, strings[0]);

        // Must happen before the alterTable calls, since they filter columns against names.
        names = PatchDbUtil.getColumnNames(strings[2]);

        // The integer goes at the end of each statement; the fragment-13 table is handled three
        // times with 6, 13 and 14, giving three separate statements.
        alterTable(strings[17], 9, true);
        alterTable(strings[22], 10, false);
        alterTable(strings[4], 23, false);
        // The two tables named by fragments 14 and 5 take the simple form, without a column list.
        alterTableSimple(strings[14], 2, true);
        alterTable(strings[10], 1, false);
        alterTable(strings[13], 6, true);
        alterTable(strings[13], 13, true);
        alterTable(strings[13], 14, true);
        alterTable(strings[20], 7, false);
        alterTable(strings[1], 18, false);
        alterTable(strings[12], 19, false);
        alterTable(strings[21], 20, false);
        alterTableSimple(strings[5], 4, true);
        alterTable(strings[23], 3, false);
        alterTable(strings[11], 15, false);
        alterTable(strings[7], 21, false);

        // Second statement: fragment 16, then fragment 18 before every column of the fragment-8
        // table except the one matching fragment 6 in any case, closed by fragment 15.
        StringBuffer sb = new StringBuffer(strings[16]);

        ArrayList columns = PatchDbUtil.getColumnNames(strings[8]);

        for (Iterator iter = columns.iterator(); iter.hasNext();) {
            String colName = (String) iter.next();
            if (!colName.equalsIgnoreCase(strings[6])) {
                sb.append(strings[18] + colName);
            }

            if (stopEarly) {
                break;
            }
        }

        sb.append(strings[15]);

        execute(sb.toString());

        // migrateValues with key 2 runs before fragment 19 is executed and the one with key 1
        // after it.
        migrateValues(strings[9], 2);

        execute(strings[19]);

        migrateValues(strings[3], 1);
    }

    /*
     * Collects the values found for each id as a '^'-separated list
     * and writes them back with one update per id.
     */
    private void migrateValues(String tableName, int key) throws Exception {
        boolean stopEarly = PatchDbUtil.stopEarly;

        // Fragment 35 followed by key gives the id query; key 2 makes the statement end in 2.
        ResultSet ids = new SimpleQuery(strings[35] + key).prepareQuery().executeQuery();

        Map valueMap = new HashMap();

        // One parameterised value query, prepared again for each id with that id as its only
        // parameter.
        String sql = strings[37];

        while (ids.next()) {
            long id = ids.getLong(1);

            ResultSetSource query = new SimpleQuery(sql).prepareQuery();
            query.setLong(1, id);
            ResultSet values = query.executeQuery();

            StringBuffer sb = new StringBuffer();

            int count = 0;

            // Values are joined with '^': x, y and z for one id give x^y^z, and an id with no
            // values maps to an empty string.
            while (values.next()) {
                if (count > 0) {
                    sb.append('^');
                }
                sb.append(values.getString(1));
                count++;

                if (stopEarly) {
                    break;
                }
            }

            // Keyed by id, so if the id query returns the same id twice only the last joined list
            // is kept.
            valueMap.put(new Long(id), sb.toString());

            if (stopEarly) {
                break;
            }
        }

        // No update is prepared when the id query returned no rows.
        if (valueMap.size() > 0) {
            SimpleUpdate s = new SimpleUpdate(strings[36] + tableName + strings[38]);
            for (Iterator iter = valueMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                // Parameter 1 is the joined list and parameter 2 the id; HashMap iteration order
                // is unspecified, so rows are updated in no set order.
                RowCounter r = s.prepareUpdate();
                r.setString(1, (String)entry.getValue());
                r.setLong(2, ((Long)entry.getKey()).longValue());
                r.executeUpdate();

                if (stopEarly) {
                    break;
                }
            }
        }
    }

    /**
     * Statement fragments and names, decoded once at class load; every reference above uses these
     * positions, so entries must keep their indexes.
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
                                       decodeString(toXorChars("")), /*38*/};

    // Single-character strings get an extra XOR before decoding.
    private static char[] toXorChars(String str) {
        char[] ret = str.toCharArray();

        if (ret.length < 2) {
            ret[0] ^= 0x29;
        }

        // Inputs of two or more characters come back unchanged.
        return ret;
    }

    // XOR-decodes the characters with a repeating five-value key.
    private static String decodeString(char[] ca) {
        int len = ca.length;
        for (int i = 0; i < len; i++) {
            int by;
            // The key repeats every five characters; index 7 gives 7 % 5 = 2 and is XORed with
            // 122.
            switch (i % 5) {
                case 0:
                    by = 17;
                    break;
                case 1:
                    by = 40;
                    break;
                case 2:
                    by = 122;
                    break;
                case 3:
                    by = 125;
                    break;
                default:
                    by = 41;
                    break;
            }
            ca[i] = (char) (ca[i] ^ by);
        }
        // intern() makes equal decoded strings share a single instance.
        return new String(ca).intern();
    }

}
