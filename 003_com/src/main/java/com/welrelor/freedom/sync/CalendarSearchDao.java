/*
 * Builds and runs calendar item searches: search returns one page of matching rows and count
 * returns how many rows match. Both turn a CalendarSearchParameters into SQL filter text through
 * appendConditions. They then bind the folder ids followed by each non-null date bound, so the
 * bind order must stay in step with the order in which the filter text is assembled. search leaves
 * SQL assembly and paging to the inner SearchQuery, whose buildSql picks a statement shape by
 * database dialect, while count builds its own statement through buildWhere. Both classes keep
 * their SQL fragments in private static string tables filled once at class initialization.
 */
package com.welrelor.freedom.sync;

import com.welrelor.freedom.common.CalendarSearchParameters;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.data.RecordLoader;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.ResultSetQuery;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CalendarSearchDao extends SearchClauseBuilder implements ContactFields
{
    /**
     * columns goes to SearchClauseBuilder, and flags must line up with it entry for entry, because
     * search reads columns[fetchColumns] and flags[fetchColumns] with the same index.
     */
    public CalendarSearchDao(String[] columns, boolean[] flags) {
        super(columns);
        this.flags = flags;
    }

    public List search(int fetchColumns, int containerId, long[] folderIds,
                       int startRow, int numRows, CalendarSearchParameters sp) throws Exception {
        boolean active = ControlFlags.active;
        // A page size of zero returns a new empty list before any SQL is built or run.
        if (numRows == 0)
            return new ArrayList();
        // The query gets one placeholder per folder id, the selected column entry as its table
        // name, the matching flag as its wildcard switch, descending order only when containerId
        // is 1, and startRow and numRows as offset and limit.
        SearchQuery sq = new SearchQuery(folderIds.length, columns[fetchColumns],
                flags[fetchColumns], containerId == 1, startRow, numRows, sp);
        // i is the 1-based parameter index shared by every bind below, and it advances only when a
        // value is actually bound.
        int i = 1;
        ListQuery lq = sq.fetchPage(1005, 1007);
        // Folder ids are bound first, in array order, to match the placeholders that buildSql
        // repeats per folder; while ControlFlags.active is set the loop stops after the first id.
        for (int k = 0; k < folderIds.length; k++) {
            lq.setLong(i++, folderIds[k]);
            if (active)
                break;
        }
        // Each date is bound only when present, in the order appendConditions emits its date
        // conditions; with three folders plus createdAfter and lastChangedBefore, the folders fill
        // indexes 1 to 3 and the dates fill 4 and 5.
        if (sp.getCreatedBefore() != null)
            lq.setTimestamp(i++, sp.getCreatedBefore().getTime());
        if (sp.getCreatedAfter() != null)
            lq.setTimestamp(i++, sp.getCreatedAfter().getTime());
        if (sp.getLastChangedBefore() != null)
            lq.setTimestamp(i++, sp.getLastChangedBefore().getTime());
        if (sp.getLastChangedAfter() != null)
            lq.setTimestamp(i++, sp.getLastChangedAfter().getTime());
        return lq.listRange(startRow, numRows);
    }

    /**
     * Appends filter text for each populated search field, reading the outer fragment table. A
     * non-null any value is matched against three columns as one group, and otherwise title,
     * location and description are added one by one with the connector strings[9].
     */
    private void appendConditions(StringBuffer conditions, CalendarSearchParameters from)
    {
        if (from.getAny() != null)
        {
            conditions.append(strings[10]);
            appendStringCondition(conditions, strings[1], from.getAny(), "");
            appendStringCondition(conditions, strings[4], from.getAny(), strings[3]);
            appendStringCondition(conditions, strings[2], from.getAny(), strings[3]);
            conditions.append("");
            // While ControlFlags.active is set, the separate title, location and description
            // conditions follow the any group as well.
            if (ControlFlags.active)
            {
                appendStringCondition(conditions, strings[1], from.getTitle(), strings[9]);
                appendStringCondition(conditions, strings[4], from.getLocation(), strings[9]);
                appendStringCondition(conditions, strings[2], from.getDescription(), strings[9]);
            }
        }
        else
        {
            appendStringCondition(conditions, strings[1], from.getTitle(), strings[9]);
            appendStringCondition(conditions, strings[4], from.getLocation(), strings[9]);
            appendStringCondition(conditions, strings[2], from.getDescription(), strings[9]);
        }

        // Date conditions come in a fixed order: created before, created after, last changed
        // before, last changed after. search and count bind their timestamps in exactly this
        // order.
        appendDateCondition(conditions, strings[5], from.getCreatedBefore(), strings[9]);
        appendDateCondition(conditions, strings[5], from.getCreatedAfter(), strings[9]);

        appendDateCondition(conditions, strings[8], from.getLastChangedBefore(), strings[9]);
        appendDateCondition(conditions, strings[8], from.getLastChangedAfter(), strings[9]);

        // A type filter is added only when exactly one of events and tasks is requested; with both
        // or neither, no type fragment is appended.
        if (from.getSearchEvents() && !from.getSearchTasks())
            conditions.append(strings[6]);

        if (!from.getSearchEvents() && from.getSearchTasks())
            conditions.append(strings[0]);

        if (from.getOnlyNonCompleted())
            conditions.append(strings[7]);
    }

    /**
     * Builds count's SQL: strings[11] opens it, strings[12] is appended once per folder after the
     * first (three folders give two appends), and appendConditions adds the field filters.
     */
    private String buildWhere(int numFolders, CalendarSearchParameters sp)
    {
        boolean active = ControlFlags.active;
        StringBuffer conditions = new StringBuffer(strings[11]);

        for (int i = 1; i < numFolders; i++) {
            conditions.append(strings[12]);
            if (active)
                break;
        }

        conditions.append("");
        appendConditions(conditions, sp);

        return conditions.toString();
    }

    /**
     * Binds parameters in the same sequence as search, runs the statement, and reads the first
     * column of the first row as the count, so the statement is expected to return one row.
     */
    public int count(long[] folderIds, CalendarSearchParameters sp) throws Exception {
        boolean active = ControlFlags.active;
        ResultSetQuery q = (new SqlStatement(buildWhere(folderIds.length, sp))).prepare();
        int i = 1;
        for (int k = 0; k < folderIds.length; k++) {
            q.setLong(i++, folderIds[k]);
            if (active)
                break;
        }
        if (sp.getCreatedBefore() != null)
            q.setTimestamp(i++, sp.getCreatedBefore().getTime());
        if (sp.getCreatedAfter() != null)
            q.setTimestamp(i++, sp.getCreatedAfter().getTime());
        if (sp.getLastChangedBefore() != null)
            q.setTimestamp(i++, sp.getLastChangedBefore().getTime());
        if (sp.getLastChangedAfter() != null)
            q.setTimestamp(i++, sp.getLastChangedAfter().getTime());
        ResultSet r = q.executeQuery2();
        r.next();
        return r.getInt(1);
    }

    /**
     * Paged statement whose SQL comes from buildSql, using the values stored by its constructor.
     * Inside this class the name strings means its own eight-entry table, while appendConditions,
     * an outer method, still reads the outer table.
     */
    private class SearchQuery extends PagedStatementBase
    {
        @Override
        protected String buildSql()
        {
            boolean active = ControlFlags.active;
            StringBuffer filter = new StringBuffer();
            appendConditions(filter, searchParameters);

            String q = filter.toString();

            StringBuffer sql;

            // Dialect code 3 opens with strings[5] and, when wildcard is set, wraps the table name
            // with strings[7]; every other dialect opens with strings[2] and appends the bare
            // table name.
            switch (DatabaseType.getDialectCode()) {
                case 3:
                    sql = new StringBuffer(strings[5]);
                    // strings[4] is repeated placeholderCount minus 1 times, so one folder adds no
                    // copy and four folders add three; while ControlFlags.active is set, at most
                    // one copy is added.
                    for (int i = 1; i < placeholderCount; i++) {
                        sql.append(strings[4]);
                        if (active)
                            break;
                    }
                    sql.append(strings[1]).append(q).append(strings[3]).append(wildcard ? (strings[7] + tableName + "") : tableName);
                    // The ordering suffix is strings[6] for descending and strings[0] otherwise,
                    // in both branches.
                    if (descending)
                        sql.append(strings[6]);
                    else
                        sql.append(strings[0]);
                    break;
                default:
                    sql = new StringBuffer(strings[2]);
                    for (int i = 1; i < placeholderCount; i++) {
                        sql.append(strings[4]);
                        if (active)
                            break;
                    }
                    sql.append(strings[1]).append(q).append(strings[3]).append(tableName);
                    if (descending)
                        sql.append(strings[6]);
                    else
                        sql.append(strings[0]);
                    break;
            }

            return sql.toString();
        }

        @Override
        protected RecordLoader getMapper() throws Exception {
            return ObjectFactory.getInstance();
        }

        SearchQuery(int placeholderCount, String tableName, boolean wildcard, boolean descending, int offset, int limit, CalendarSearchParameters searchParameters)
        {
            this.tableName = tableName;
            this.limit = limit;
            this.placeholderCount = placeholderCount;
            this.descending = descending;
            this.offset = offset;
            this.wildcard = wildcard;
            this.searchParameters = searchParameters;
        }

        private static String[] strings;

        /**
         * Fills the table once when SearchQuery is initialized; buildSql reads entries by fixed
         * index, so their positions must not shift.
         */
        static
        {
            String[] x = {
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
                    decodeString(decodeChars(""))
            };
            strings = x;
        }

        // Decodes the obfuscated string constants of this query.
        private static char[] decodeChars(String s)
        {
            char[] chars = s.toCharArray();
            // A one-character input is XORed with 2 here and then with 0x4b at position 0 in
            // decodeString, a net XOR of 0x49.
            if (chars.length < 2)
                chars[0] ^= 2;
            return chars;
        }

        /**
         * XORs each char with a key picked by its position modulo 5: 0x4b, 0x67, 0x29, 0x45 and
         * 0x02 for positions 0 to 4, so position 7 uses 0x29. The result is interned, so equal
         * constants share one pooled instance.
         */
        private static String decodeString(char[] chars)
        {
            StringBuilder sb = new StringBuilder();
            int length = chars.length;
            for (int i = 0; i < length; i++)
            {
                char c = chars[i];
                switch (i % 5)
                {
                    case 0:
                        c = (char) ((int) c ^ 0x4b);
                        break;
                    case 4:
                    default:
                        c = (char) ((int) c ^ 0x2);
                        break;
                    case 3:
                        c = (char) ((int) c ^ 0x45);
                        break;
                    case 2:
                        c = (char) ((int) c ^ 0x29);
                        break;
                    case 1:
                        c = (char) ((int) c ^ 0x67);
                        break;
                }
                sb.append(c);
            }
            return sb.toString().intern();
        }

        int placeholderCount;
        boolean wildcard;
        private String tableName;
        private boolean descending;
        private int offset;
        private int limit;
        private CalendarSearchParameters searchParameters;
    }

    private boolean flags[];
    /**
     * appendConditions and buildWhere read these thirteen entries by fixed index, so their order
     * matters.
     */
    private static String strings[] = {
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
    };

    // Decodes the obfuscated string constants of this class.
    private static char[] stringToChars(String s)
    {
        char[] chars = s.toCharArray();
        // For a one-character input this XOR with 0x72 combines with decode's 0x26 at position 0,
        // a net XOR of 0x54.
        if (chars.length < 2)
            chars[0] ^= 0x72;
        return chars;
    }

    /**
     * Same scheme as the inner decoder, with keys 0x26, 0x25, 0x6c, 0x5a and 0x72 for positions 0
     * to 4; position 6 uses 0x25.
     */
    private static String decode(char[] chars)
    {
        StringBuilder sb = new StringBuilder();
        int length = chars.length;
        for (int i = 0; i < length; i++)
        {
            char c = chars[i];
            switch (i % 5)
            {
                case 0:
                    c = (char) ((int) c ^ 0x26);
                    break;
                case 1:
                    c = (char) ((int) c ^ 0x25);
                    break;
                case 2:
                    c = (char) ((int) c ^ 0x6c);
                    break;
                case 3:
                    c = (char) ((int) c ^ 0x5a);
                    break;
                default:
                    c = (char) ((int) c ^ 0x72);
                    break;
            }
            sb.append(c);
        }
        return sb.toString().intern();
    }
}
