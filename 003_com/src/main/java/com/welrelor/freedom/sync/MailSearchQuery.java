/*
 * Searches mail messages restricted to a set of ids passed as items, filtered by
 * MailSearchParameters and sorted on one of the column names given to the constructor. search
 * builds a MailSearchStatement whose buildSql assembles SQL for the current database dialect, then
 * binds ids, dates and paging values in the order that dialect's SQL expects. count builds a
 * separate counting query from the same criteria and binds the same ids and dates. appendCriteria
 * is shared by both paths, so condition text and bound dates come from one place. SQL fragments
 * come from two masked DATA tables, one in this class and one in the statement class.
 */
package com.welrelor.freedom.sync;

import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.common.MailSearchParameters;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.freedom.share.OperationStats;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.data.RecordLoader;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.ParamBinder;
import com.welrelor.sql.ResultSetQuery;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

// Builds and runs searches over mail messages.
public class MailSearchQuery extends SearchClauseBuilder {

    /**
     * The columns array is indexed by the column argument of search to choose the sort column.
     */
    public MailSearchQuery(String[] columns) {
        super(columns);
    }

    // Search for messages and return a list of search results.
    public List search(int column, int direction, long[] items, int start, int n, MailSearchParameters parameters) throws Exception {
        // A page size of zero returns an empty list without touching the database.
        if (n == 0) return new ArrayList();

        // direction 1 means ascending and any other value means descending; items.length sets how
        // many id fragments buildSql repeats.
        MailSearchStatement sm = new MailSearchStatement(items.length, columns[column], direction == 1, start, n, parameters);
        ListQuery st = sm.fetchPage(ResultSet.TYPE_SCROLL_SENSITIVE,
                                        ResultSet.CONCUR_READ_ONLY);

        // p is the 1-based JDBC parameter index; each bind advances it so later values land after
        // earlier ones.
        int p = 1;
        OperationStats.record(14);
        // The order of the bound parameters depends on the database dialect.
        switch (DatabaseType.getDialectCode()) {
            // Dialect 0 binds only ids and dates; no paging values are bound for it.
            case 0:
                for (int i = 0; i < items.length; i++)
                    st.setLong(p++, items[i]);
                p = bindDates(parameters, st, p);
                break;
            // Dialects 1 and 4 bind ids, then dates, then page size, then start; these two
            // trailing values go with the extra DATA[10] fragment that buildSql appends for these
            // dialects.
            case 1:
            case 4:
                for (int i = 0; i < items.length; i++)
                    st.setLong(p++, items[i]);
                p = bindDates(parameters, st, p);

                st.setInt(p++, n);
                st.setInt(p++, start);
                break;
            // Dialect 2 binds start and page size before the ids, so the limits take indexes 1 and
            // 2 and the first id takes index 3.
            case 2:
                st.setInt(p++, start);
                st.setInt(p++, n);
                for (int i = 0; i < items.length; i++)
                    st.setLong(p++, items[i]);
                bindDates(parameters, st, p);
                break;
            // Dialect 3 binds ids then dates; its ordering is handled entirely in the SQL text.
            case 3:
                for (int i = 0; i < items.length; i++)
                    st.setLong(p++, items[i]);
                p = bindDates(parameters, st, p);

                break;
        }

        // On transactional databases the returned rows are cut to the requested window with
        // listRange(start, n); otherwise list returns every row the statement yields.
        if (DatabaseType.isTransactional()) return st.listRange(start, n);
        else return st.list();
    }

    /**
     * Binds date1 before date2, matching the order in which appendCriteria adds their conditions,
     * and returns the next free parameter index.
     */
    private int bindDates(MailSearchParameters parameters, ParamBinder st, int p) throws Exception {
        p = bindDateAt(parameters.date1, st, p);
        p = bindDateAt(parameters.date2, st, p);
        return p;
    }

    /**
     * Holds one search's settings and turns them into SQL text. Inside this class DATA refers to
     * its own twelve-entry table, while appendCriteria, an outer method, uses the outer table.
     */
    private class MailSearchStatement extends PagedStatementBase {
        private MailSearchParameters criteria;
        int paramCount;
        private boolean ascending;
        private int pageStart;
        private int pageSize;
        private String column;
        private static String[] DATA;
        static {
            String[] funcTable = new String[12];
            funcTable[0] = decode(toChars(""));
            funcTable[1] = decode(toChars(""));
            funcTable[2] = decode(toChars(""));
            funcTable[3] = decode(toChars(""));
            funcTable[4] = decode(toChars(""));
            funcTable[5] = decode(toChars(""));
            funcTable[6] = decode(toChars(""));
            funcTable[7] = decode(toChars(""));
            funcTable[8] = decode(toChars(""));
            funcTable[9] = decode(toChars(""));
            funcTable[10] = decode(toChars(""));
            funcTable[11] = decode(toChars(""));
            DATA = funcTable;
        }

        MailSearchStatement(int paramCount, String column, boolean ascending, int pageStart, int pageSize, MailSearchParameters criteria) {
            this.pageSize = pageSize;
            this.pageStart = pageStart;
            this.paramCount = paramCount;
            this.ascending = ascending;
            this.criteria = criteria;
            this.column = column;
        }

        /**
         * Result rows are mapped into objects by the shared ObjectFactory instance.
         */
        @Override
        protected RecordLoader getMapper() throws Exception {
            return ObjectFactory.getInstance();
        }

        @Override
        protected String buildSql() {
            // The criteria text is built once and reused by whichever dialect branch runs.
            StringBuffer where = new StringBuffer();
            appendCriteria(where, criteria);
            String whereDates = where.toString();
            String criteriaClause;
            switch (DatabaseType.getDialectCode()) {
                case 0:
                    // Starts with DATA[8] and appends DATA[9] once for each id after the first;
                    // for a 3-id search DATA[9] is appended twice. The criteria, the sort column
                    // and the direction fragment follow.
                    criteriaClause = DATA[3] + whereDates + DATA[7] + column + (ascending ? DATA[1] : DATA[5]);
                    StringBuffer result1 = new StringBuffer(DATA[8]);
                    for (int i = 1; i < paramCount; i++)
                        result1.append(DATA[9]);
                    result1.append(criteriaClause);
                    return result1.toString();
                case 1:
                case 4:
                    // Same as dialect 0 but with DATA[10] appended at the end, which pairs with
                    // the two paging integers search binds for these dialects.
                    criteriaClause = DATA[3] + whereDates + DATA[7] + column + (ascending ? DATA[1] : DATA[5]) + DATA[10];
                    StringBuffer result2 = new StringBuffer(DATA[8]);
                    for (int i = 1; i < paramCount; i++)
                        result2.append(DATA[9]);
                    result2.append(criteriaClause);
                    return result2.toString();
                case 3:
                    // The sort fragment depends on whether the column equals DATA[4]: that column
                    // uses DATA[6] before it, and any other column uses DATA[11].
                    criteriaClause = DATA[3] + whereDates + DATA[2];
                    if (column.equals(DATA[4])) criteriaClause += DATA[6] + column + (ascending ? DATA[1] : DATA[5]);
                    else criteriaClause += DATA[11] + column + "" + (ascending ? DATA[1] : DATA[5]);
                    StringBuffer result3 = new StringBuffer(DATA[8]);
                    for (int i = 1; i < paramCount; i++)
                        result3.append(DATA[9]);
                    result3.append(criteriaClause);
                    return result3.toString();
            }
            // Any dialect code without a case above ends here, and the exception message carries
            // that code.
            throw new RuntimeException(DATA[0] + DatabaseType.getDialectCode());
        }

        // Applies the short-string mask to an encoded constant.
        private static char[] toChars(String encoded) {
            // Only arrays shorter than two characters have their first character XORed with 'b'.
            char[] cs = encoded.toCharArray();
            if (cs.length < 2)
                cs[0]^='b';
            return cs;
        }

        // Decodes a masked string constant.
        private static String decode(char[] cs) {
            // Same per-position XOR scheme as the outer decode, but with this class's keys (15,
            // 50, 43, 46, 'b') chosen by index mod 5.
            int i=0, l = cs.length;
            while (l > i) {
                switch (i % 5) {
                    case 0 :
                        cs[i] ^= (char)15;
                        break;
                    case 1 : {
                        cs[i] ^= (char)50;
                        break;
                    }
                    case 2 : {
                        cs[i] ^= (char)43;
                        break;
                    }
                    case 3 : {
                        cs[i] ^= (char)46;
                        break;
                    }
                    default : {
                        cs[i] ^= 'b';
                    }
                }
                l = cs.length;
                i++;
            }
            return (new String(cs)).intern();
        }
    }

    /**
     * Adds conditions in a fixed order: from, to/cc/bcc, subject, body, then dates. The to/cc/bcc
     * and body groups are added only when their expression is non-empty; each group is wrapped in
     * DATA[9] and DATA[1], and its first condition gets an empty connector. Date conditions appear
     * only for non-null dates, date1 before date2, matching bindDates.
     */
    private void appendCriteria(StringBuffer where, MailSearchParameters criteria) {
        appendStringCondition(where, DATA[6], criteria.from, DATA[2]);

        if (criteria.toCcBcc != null && criteria.toCcBcc.getExpression().length() > 0) {
            where.append(DATA[9]);
            appendStringCondition(where, DATA[10], criteria.toCcBcc, "");
            appendStringCondition(where, DATA[11], criteria.toCcBcc, DATA[3]);
            appendStringCondition(where, DATA[7], criteria.toCcBcc, DATA[3]);
            where.append(DATA[1]);
        }
        appendStringCondition(where, DATA[0], criteria.subject, DATA[2]);

        if (criteria.body != null && criteria.body.getExpression().length() > 0) {
            where.append(DATA[9]);
            appendStringCondition(where, DATA[8], criteria.body, "");
            appendStringCondition(where, DATA[4], criteria.body, DATA[3]);
            where.append(DATA[1]);
        }

        if (criteria.date1 != null) appendDateCondition(where, DATA[5], criteria.date1, DATA[2]);
        if (criteria.date2 != null) appendDateCondition(where, DATA[5], criteria.date2, DATA[2]);
    }

    /**
     * Uses the same id-repetition pattern as buildSql, with DATA[12] once and DATA[13] for each
     * extra id, then appends the criteria with no sort or paging.
     */
    private String buildCountSql(int paramCount, MailSearchParameters criteria) {
        StringBuffer selectItemsQueryLength = new StringBuffer(DATA[12]);
        for (int i = 1; i < paramCount; i++) selectItemsQueryLength.append(DATA[13]);
        selectItemsQueryLength.append("");
        appendCriteria(selectItemsQueryLength, criteria);
        return selectItemsQueryLength.toString();
    }

    /**
     * Binds the ids from index 1, then the dates, and returns the integer in the first column of
     * the first row.
     */
    public int count(long[] items, MailSearchParameters criteria) throws Exception {
        String sql = buildCountSql(items.length, criteria);
        ResultSetQuery st = new SqlStatement(sql).prepare();
        int p = 1;
        for (int i = 0; i < items.length; i++)
            st.setLong(p++, items[i]);
        bindDates(criteria, st, p);
        ResultSet rs = st.executeQuery2();
        rs.next();
        return rs.getInt(1);
    }

    /**
     * Fourteen fragments for the outer class, shared by appendCriteria and buildCountSql.
     */
    private static String[] DATA;
    static {
        String[] funcTable = new String[14];
        funcTable[0] = decode(toChars(""));
        funcTable[1] = decode(toChars(""));
        funcTable[2] = decode(toChars(""));
        funcTable[3] = decode(toChars(""));
        funcTable[4] = decode(toChars(""));
        funcTable[5] = decode(toChars(""));
        funcTable[6] = decode(toChars(""));
        funcTable[7] = decode(toChars(""));
        funcTable[8] = decode(toChars(""));
        funcTable[9] = decode(toChars(""));
        funcTable[10] = decode(toChars(""));
        funcTable[11] = decode(toChars(""));
        funcTable[12] = decode(toChars(""));
        funcTable[13] = decode(toChars(""));
        DATA = funcTable;
    }

    // Applies the short-string mask to an encoded constant.
    private static char[] toChars(String encoded) {
        // Only arrays shorter than two characters have their first character XORed with '$'.
        char[] cs = encoded.toCharArray();
        if (cs.length < 2)
            cs[0]^='$';
        return cs;
    }

    // Decodes a masked string constant.
    private static String decode(char[] cs) {
        // XORs each character with 'k', '\n', 'U', 0x30 or '$', chosen by index mod 5, then
        // interns the result.
        int i=0, l = cs.length;
        while (l > i) {
            switch (i % 5) {
                case 0 :
                    cs[i] ^= 'k';
                    break;
                case 1 : {
                    cs[i] ^= '\n';
                    break;
                }
                case 2 : {
                    cs[i] ^= 'U';
                    break;
                }
                case 3 : {
                    cs[i] ^= 0x30;
                    break;
                }
                default : {
                    cs[i] ^= '$';
                }
            }
            l = cs.length;
            i++;
        }
        return (new String(cs)).intern();
    }

}
