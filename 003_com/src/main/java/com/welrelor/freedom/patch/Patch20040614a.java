/*
 * Moves each row's action settings into property strings stored per state, for two tables in turn.
 * apply first adds an integer column to one table if that column is missing. It then starts the
 * server's services, marks the class initialized and runs migrateRows on each table. migrateRows
 * builds a list of values from a row's method code and arguments and turns the list into a
 * property string with UserPreferenceService. writeValue then stores that string under each state
 * bit the row carries, or stores a default string under states the row's flags name. lookupId and
 * lookupIdByName resolve ids with SQL taken from Z.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Patch20040614a implements Patch {
    /**
     * Static, so it stays true for the rest of the process once any apply call gets past
     * startServices.
     */
    static boolean initialized = false;
    /**
     * Kept from apply so that migrateRows can encrypt arguments and log errors through it.
     */
    private ServerContext session;


    public void apply(ServerContext server) throws Exception {
        AbstractLogger logger = server.getErrorLogger();
        logger.logMessageAt(1, Z[16]);
                session = server;

        // The column is added only when hasColumn reports it missing, so a second run skips the
        // add.
        if (!PatchDbUtil.hasColumn(Z[19], Z[18]))
            PatchDbUtil.addColumns(Z[19], new TableColumnDefinition[]{new TableColumnDefinition(Z[18], TableColumnDefinition.intType)});

        //	Start services
        session.startServices();
        initialized = true;

        // Both tables are migrated in turn, only after services have started.
        migrateRows(Z[17]);
        migrateRows(Z[20]);

    }

    /**
     * Three of these values are used as bit masks on a row's state column, and all four are the
     * state numbers passed to writeValue. Bit 8 has no constant and is written under STATE_DONE.
     */
    public static final int STATE_READY = 1;
    public static final int STATE_PENDING = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_FAILED = 4;

    /**
     * Result columns are read by position: 1 row id, 3 account id, 5 flags, 7 method, 8 and 10
     * arguments, 9 state bits. The query built from Z[1] must keep that column order.
     */
    private void migrateRows(String tableName) throws Exception {
        boolean er = PatchDbUtil.stopRequested;
        String sql = Z[1] + tableName;
        ResultSetQuery pst = new SqlStatement(sql).prepare();
        ResultSet rs = pst.executeQuery2();
        ArrayList<Object> values = new ArrayList<Object>();
        // Built once from an empty list and reused for every override write in this table.
        String defaultProps = UserPreferenceService.addUserPreferenceValues("", values, true);
        while (rs.next()) {
            // Cleared per row, since the list holds only the current row's values.
            values.clear();
            long filterId = rs.getLong(1);
            long accountId = rs.getLong(3);
            String flags = rs.getString(5);
            int method = rs.getInt(7);
            String arg1 = rs.getString(8);
            int state = rs.getInt(9);
            String arg2 = rs.getString(10);
            // Looked up for every row, whatever its method; the result is -1 when nothing matches.
            long defaultFolderId = lookupId(Z[13], accountId);
                    int[] statesToOverride;
            // Method 4 adds a fixed value, 1 adds the default id, 3 adds the encrypted arg1, and 2
            // turns each token of arg2 into values. Any other code logs the code and returns,
            // ending this table's migration with later rows left unchanged.
            switch (method) {
            case 4:
                values.add(Z[6]);
                if (!er)
                    break;
            case 1:
                values.add(Z[5] + defaultFolderId);
                if (!er)
                    break;
            case 3:
                values.add(Z[10] + session.encrypt(arg1));
                if (!er)
                    break;
            case 2:
                StringTokenizer st = new StringTokenizer(arg2, "");
                while (st.hasMoreTokens()) {
                    try {
                    String str = st.nextToken();
                    int len = str.length();
                    // A bracketed token, such as "[x]", is stored with the Z[2] prefix and skips
                    // the id lookups.
                    if (str.charAt(0) == '[' && str.charAt(len-1) == ']') {
                        values.add(Z[2] + str);
                        if (!er)
                            continue;
                    }
                    long folderId = defaultFolderId;
                    // For a token of the form "name@other", the part before '@' is the name to
                    // look up and the part after picks the parent id. If that lookup finds
                    // nothing, folderId is -1 and the next lookups bind no parent.
                    if (str.indexOf('@') != -1) {
                        String[] folderAccountName = StringUtils.splitAtFirstIndex(str, '@');
                        //	Get folder id
                        str = folderAccountName[0];
                        folderId = lookupIdByName(Z[4], folderAccountName[1], -1);
                        if (er)
                            folderId = defaultFolderId;
                    }
                    // A match from the first query wins. The second query runs only when the first
                    // returns -1, and a token that matches neither adds nothing.
                    long id = lookupIdByName(Z[9], str, folderId);
                    if (id != -1) {
                        values.add(Z[15] + id);
                        if (!er)
                            continue;
                    }
                    id = lookupIdByName(Z[0], str, folderId);
                    if (id != -1)
                        values.add(Z[8] + id);
                    }
                    catch (Exception e) {
                        // A failing token is logged at level 2 and the loop moves on to the next
                        // token, so one bad token does not drop the row.
                        session.getErrorLogger().logErrorAt(2, e);
                        if (er)
                            break;
                    }
                }
                if (!er)
                    break;
            default: {
                session.getErrorLogger().logMessageAt(0, Z[12] + method);
                return;
            }
            }
            // For each state, a bit set in the row gets props, and a state missing from the row
            // but listed for its flags gets defaultProps. For example, state 5 with flags equal to
            // Z[11] writes props under READY and FAILED and defaultProps under PENDING; bit 8 gets
            // no write.
            String props = UserPreferenceService.addUserPreferenceValues("", values, true);
            //	Check the flags
            if (flags.equals(Z[3]))
                statesToOverride = new int[]{STATE_READY, STATE_PENDING, STATE_FAILED};
            else if (flags.equals(Z[14]))
                statesToOverride = new int[]{STATE_READY, STATE_PENDING, STATE_FAILED, 8};
            else if (flags.equals(Z[7]))
                statesToOverride = new int[]{STATE_READY, STATE_PENDING, STATE_FAILED};
            else if (flags.equals(Z[11]))
                statesToOverride = new int[]{STATE_READY, STATE_PENDING};
            else
                statesToOverride = new int[0];

            //	ready
            if ((state & STATE_READY) != 0)
                writeValue(tableName, filterId, STATE_READY, props);
            else if (containsType(STATE_READY, statesToOverride))
                writeValue(tableName, filterId, STATE_READY, defaultProps);

            //	Pending
            if ((state & STATE_PENDING) != 0)
                writeValue(tableName, filterId, STATE_PENDING, props);
            else if (containsType(STATE_PENDING, statesToOverride))
                writeValue(tableName, filterId, STATE_PENDING, defaultProps);

            // STATE_FAILED is 4, so this tests the third bit. A state that is neither set in the
            // row nor in the override list gets no write.
            if ((state & STATE_FAILED) != 0)
                writeValue(tableName, filterId, STATE_FAILED, props);
            else if (containsType(STATE_FAILED, statesToOverride))
                writeValue(tableName, filterId, STATE_FAILED, defaultProps);

            // the 8 bit is stored under STATE_DONE
            if ((state & 8) != 0)
                writeValue(tableName, filterId, STATE_DONE, props);
            else if (containsType(8, statesToOverride))
                writeValue(tableName, filterId, STATE_DONE, defaultProps);

            // If the flag was set when this call began, the loop ends after the first row.
            if (er)
                break;
        }

    }

    /**
     * Linear scan for an exact match. The empty list chosen for unmatched flags always gives
     * false.
     */
    public boolean containsType(int type, int[] list) {
        boolean er = PatchDbUtil.stopRequested;
        for (int i = 0, len = list.length; i < len; i++) {
            if (list[i] == type)
                return true;
            if (er)
                break;
        }
        return false;
    }

    /**
     * The state number is joined into the SQL text; for example, state 3 gives Z[22] + table +
     * Z[23] + "3" + Z[21]. props and filterId are bound as parameters 1 and 2.
     */
    private void writeValue(String table, long filterId, int stateToSet, String props) throws Exception {
        String sql = Z[22] + table + Z[23] + stateToSet + Z[21];
        UpdateBinding upst = new NamedStatement(sql).prepare();
        upst.setString(1, props);
        upst.setLong(2, filterId);
        upst.executeUpdate2();
    }

    /**
     * Returns the first column of the first result row, or -1 when there are no rows. The SQL must
     * take exactly one long parameter.
     */
    private long lookupId(String sql, long id) throws Exception {
        ResultSetQuery pst = new SqlStatement(sql).prepare();
        pst.setLong(1, id);
        ResultSet rs = pst.executeQuery2();
        if (rs.next())
            return rs.getLong(1);
        return -1;

    }
    /**
     * Binds name as parameter 1 and, unless parent is -1, parent as parameter 2. So -1 means no
     * parent, and the SQL must fit whichever count is bound.
     */
    private long lookupIdByName(String sql, String name, long parent) throws Exception {
        ResultSetQuery pst = new SqlStatement(sql).prepare();
        pst.setString(1, name);
        if (parent != -1)
            pst.setLong(2, parent);
        ResultSet rs = pst.executeQuery2();
        if (rs.next())
            return rs.getLong(1);
        return -1;
    }

    /**
     * Filled once at class load, in order. Every index used above, up to 23, must exist.
     */
    private static String[] Z = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };

    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();

        if (chars.length < 2)
            chars[0] ^= 73;

        return chars;
    }

    /**
     * Each char is XORed with the key char at i % 5; for example, char 7 uses key char 2. The
     * result is interned.
     */
    private static String fromXorChars(final char chars[]) {
        for (int i = 0, len = chars.length; i < len; i++)
            chars[i] ^= "C|`hI".charAt(i % 5);

        return new String(chars).intern();
    }
}
