/*
 * Searches message board topics among a set of ids, filtered by author, subject, body and dates,
 * and sorted on a chosen column. search builds a MessageTopicSearchStatement whose buildSql writes
 * the id fragments, the criteria and the sort fragment. Parameters are appended in sequence with
 * addLong and bindDate rather than at explicit indexes, so the bind order must follow the order of
 * the fragments. Paging is done by listRange(start, n) on the result. count reuses appendCriteria
 * to build a separate counting query.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.RecordLoader;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.common.MessageTopicSearchParameters;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.ParamBinder;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.RowStatement;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

// Builds and runs searches over message board topics.
public class MessageTopicSearchQuery extends SearchClauseBuilder {

    public MessageTopicSearchQuery(String[] columns) {
        super(columns);
    }

    // Search for topics and return a list of search results.
    public List search(int column, int direction, long[] items, int start, int n, MessageTopicSearchParameters parameters) throws Exception {
        // A page size of zero returns an empty list without querying.
        if (n == 0) return new ArrayList();

        // direction 1 selects ascending order, and any other value selects descending.
        MessageTopicSearchStatement sm = new MessageTopicSearchStatement(items.length, columns[column], direction == 1, start, n, parameters);
        ListQuery st = sm.queryWithType(ResultSet.TYPE_SCROLL_SENSITIVE,
                                        ResultSet.CONCUR_READ_ONLY);

        switch (DatabaseType.getDialectCode()) {
            // Dialect 0 appends the ids and dates twice, in the same order each time, before
            // returning the page.
            case 0:
                for (int i = 0; i < items.length; i++)
                    st.addLong(items[i]);
                bindDates(parameters, st);

                for (int i = 0; i < items.length; i++)
                    st.addLong(items[i]);
                bindDates(parameters, st);

                return st.listRange(start, n);
            case 1:
            // Dialects 1 through 4 leave the switch and bind ids and dates once below.
            case 4:
                break;
            case 2:
                break;
            case 3:
                break;
            // Dialect codes outside 0 to 4 return the page without binding any parameter.
            default:
                return st.listRange(start, n);
        }
        for (int i = 0; i < items.length; i++)
            st.addLong(items[i]);
        bindDates(parameters, st);

        return st.listRange(start, n);
    }

    /**
     * Appends date1 before date2, the same order in which appendCriteria adds their conditions.
     */
    private void bindDates(MessageTopicSearchParameters parameters, ParamBinder st) throws Exception {
        bindDate(parameters.date1, st);
        bindDate(parameters.date2, st);
    }

    private class MessageTopicSearchStatement extends RowStatement {
        private MessageTopicSearchParameters criteria;
        int paramCount;
        private boolean ascending;
        private int pageStart;
        private int pageSize;
        private String column;
        /**
         * Eight fragments for the statement class; appendCriteria, being an outer method, reads
         * the outer DATA table instead.
         */
        private static String[] DATA;
        static {
            String[] array = new String[8];
            array[0] = decode(toChars(""));
            array[1] = decode(toChars(""));
            array[2] = decode(toChars(""));
            array[3] = decode(toChars(""));
            array[4] = decode(toChars(""));
            array[5] = decode(toChars(""));
            array[6] = decode(toChars(""));
            array[7] = decode(toChars(""));
            DATA = array;
        }

        /**
         * pageStart and pageSize are stored here, but paging is applied by search through
         * listRange.
         */
        MessageTopicSearchStatement(int paramCount, String column, boolean ascending, int pageStart, int pageSize, MessageTopicSearchParameters criteria) {
            this.pageSize = pageSize;
            this.pageStart = pageStart;
            this.paramCount = paramCount;
            this.ascending = ascending;
            this.criteria = criteria;
            this.column = column;
            if (DatabaseType.getDialectCode() == 3 && !column.equals(DATA[7])) {
                String s = DATA[6] + column + "";
            }
        }

        @Override
        protected RecordLoader getMapper() throws Exception {
            return ObjectFactory.getInstance();
        }

        @Override
        protected String buildSql() {
            // Text is built in order: DATA[5], DATA[2] for each id after the first, DATA[0], the
            // criteria, then DATA[3] with the column and the direction fragment. For example, 4
            // ids give three DATA[2] copies.
            StringBuffer where = new StringBuffer();
            where.append(DATA[5]);
            for (int i = 1; i < paramCount; i++)
                where.append(DATA[2]);
            where.append(DATA[0]);
            appendCriteria(where, criteria);
            where.append(DATA[3] + column + (ascending ? DATA[4] : DATA[1]));
            return where.toString();
        }

        // Applies the short-string mask to an encoded constant.
        private static char[] toChars(String encoded) {
            // Only arrays shorter than two characters have their first character XORed with char
            // 2.
            char[] cs = encoded.toCharArray();
            if (cs.length < 2)
                cs[0]^=(char)2;
            return cs;
        }

        // Decodes a masked string constant.
        private static String decode(char[] cs) {
            // XORs each character with 77, 40, 124, 45 or 2, chosen by index mod 5, then interns
            // the result.
            int i=0, l = cs.length;
            while (l > i) {
                switch (i % 5) {
                    case 0 : {
                        cs[i] ^= (char)77;
                        break;
                    }
                    case 1 : {
                        cs[i] ^= (char)40;
                        break;
                    }
                    case 2 : {
                        cs[i] ^= (char)124;
                        break;
                    }
                    case 3 : {
                        cs[i] ^= (char)45;
                        break;
                    }
                    default : {
                        cs[i] ^= (char)2;
                    }
                }
                l = cs.length;
                i++;
            }
            return (new String(cs)).intern();
        }
    }

    /**
     * Author and subject conditions are always passed to appendStringCondition. The body group is
     * added only for a non-empty expression and is wrapped in DATA[0] and DATA[2], with an empty
     * connector on its first condition. Date conditions are added only for non-null dates.
     */
    private void appendCriteria(StringBuffer where, MessageTopicSearchParameters criteria) {
        appendStringCondition(where, DATA[1], criteria.author, DATA[5]);
        appendStringCondition(where, DATA[3], criteria.subject, DATA[5]);

        if (criteria.body != null && criteria.body.getExpression().length() > 0) {
            where.append(DATA[0]);
            appendStringCondition(where, DATA[6], criteria.body, "");
            appendStringCondition(where, DATA[8], criteria.body, DATA[7]);
            where.append(DATA[2]);
        }
        if (criteria.date1 != null) appendDateCondition(where, DATA[4], criteria.date1, DATA[5]);
        if (criteria.date2 != null) appendDateCondition(where, DATA[4], criteria.date2, DATA[5]);
    }

    /**
     * Repeats DATA[9] once for each id after the first, following a single DATA[10], then appends
     * the criteria with no sort fragment.
     */
    private String buildCountSql(int paramCount, MessageTopicSearchParameters criteria) {
        StringBuffer selectItemsQueryLength = new StringBuffer(DATA[10]);
        for (int i = 1; i < paramCount; i++) selectItemsQueryLength.append(DATA[9]);
        selectItemsQueryLength.append("");
        appendCriteria(selectItemsQueryLength, criteria);
        return selectItemsQueryLength.toString();
    }

    /**
     * Appends the ids, then the dates, and returns the integer in the first column of the first
     * row.
     */
    public int count(long[] items, MessageTopicSearchParameters criteria) throws Exception {
        String sql = buildCountSql(items.length, criteria);
        ResultSetQuery st = new SqlStatement(sql).prepare();
        for (int i = 0; i < items.length; i++)
            st.addLong(items[i]);
        bindDates(criteria, st);
        ResultSet rs = st.executeQuery2();
        rs.next();
        return rs.getInt(1);
    }

    /**
     * Eleven fragments for the outer class, used by appendCriteria and buildCountSql.
     */
    private static String[] DATA;
    static {
        String[] array = new String[11];
        array[0] = decode(toChars(""));
        array[1] = decode(toChars(""));
        array[2] = decode(toChars(""));
        array[3] = decode(toChars(""));
        array[4] = decode(toChars(""));
        array[5] = decode(toChars(""));
        array[6] = decode(toChars(""));
        array[7] = decode(toChars(""));
        array[8] = decode(toChars(""));
        array[9] = decode(toChars(""));
        array[10] = decode(toChars(""));
        DATA = array;
    }

    // Applies the short-string mask to an encoded constant.
    private static char[] toChars(String encoded) {
        // Only arrays shorter than two characters have their first character XORed with 'm'.
        char[] cs = encoded.toCharArray();
        if (cs.length < 2)
            cs[0]^='m';
        return cs;
    }

    // Decodes a masked string constant.
    private static String decode(char[] cs) {
        // XORs each character with 33, 76, 126, 119 or 109, chosen by index mod 5, then interns
        // the result.
        int i=0, l = cs.length;
        while (l > i) {
            switch (i % 5) {
                case 0 : {
                    cs[i] ^= (char)33;
                    break;
                }
                case 1 : {
                    cs[i] ^= (char)76;
                    break;
                }
                case 2 : {
                    cs[i] ^= (char)126;
                    break;
                }
                case 3 : {
                    cs[i] ^= (char)119;
                    break;
                }
                default : {
                    cs[i] ^= (char)109;
                }
            }
            l = cs.length;
            i++;
        }
        return (new String(cs)).intern();
    }

}
