/*
 * Runs paged searches and match counts over message topics for a list of ids, with author,
 * subject, body and date criteria. searchTopics builds a MessageTopicQueryBuilder, binds ids then
 * dates, and pages the result with fetchRange. Binding uses positionless setLong calls, so values
 * fill placeholders in call order. countMatches builds a clause through buildWhereClause and reads
 * one integer, and both paths share appendCriteria.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.RecordRegistry;
import com.welrelor.db.query.ParamSetter;
import com.welrelor.db.query.QueryDefinition;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.common.MessageTopicSearchParameters;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleQuery;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class MessageTopicSearchQuery extends SearchQueryBase {
    /**
     * Eleven fragments read by index in appendCriteria and buildWhereClause.
     */
    private static String sqlParts[];

    static {
        String t[] = new String[11];

        t[0] = xorDecode(toXorChars(""));
        t[1] = xorDecode(toXorChars(""));
        t[2] = xorDecode(toXorChars(""));
        t[3] = xorDecode(toXorChars(""));
        t[4] = xorDecode(toXorChars(""));
        t[5] = xorDecode(toXorChars(""));
        t[6] = xorDecode(toXorChars(""));
        t[7] = xorDecode(toXorChars(""));
        t[8] = xorDecode(toXorChars(""));
        t[9] = xorDecode(toXorChars(""));
        t[10] = xorDecode(toXorChars(""));

        sqlParts = t;
    }

    /**
     * Builds one statement shape for every dialect: queryFragments[6], queryFragments[5] per extra
     * id, queryFragments[3], the criteria, then queryFragments[7] with searchValue and its
     * direction.
     */
    private class MessageTopicQueryBuilder extends QueryDefinition {
        private String searchValue;
        int placeholderCount;
        private boolean negated;
        private MessageTopicSearchParameters v;
        private int pageSize;
        private int offset;

        MessageTopicQueryBuilder(int placeholderCount,
                                 String s,
                                 boolean negated,
                                 int index,
                                 int pageSize,
                                 final MessageTopicSearchParameters searchParameters)
        {
            super();

            this.pageSize = pageSize;
            this.offset = index;
            this.placeholderCount = placeholderCount;
            this.negated = negated;
            this.v = searchParameters;
            this.searchValue = s;

            if (DatabaseDialect.getDialectCode() == 3 && !searchValue.equals(queryFragments[0])) {
                new StringBuffer().append(queryFragments[1]).append(searchValue).append("").toString();
            }

        }

        protected RecordRegistry newSession() throws Exception {
            return RequestFactory.getInstance();
        }

        /**
         * The statement carries no page size or offset, so searchTopics pages the rows itself with
         * fetchRange.
         */
        protected String buildSql()
        {
            boolean abortLoops = LocalMailFolder.verbose;


            StringBuffer qs = new StringBuffer();
            qs.append(queryFragments[6]);
            // placeholderCount 3 appends queryFragments[5] twice after the leading fragment.
            for (int i=1; i<placeholderCount; i++)
            {
                qs.append(queryFragments[5]);
                if (abortLoops) break;
            }
            qs.append(queryFragments[3]);
            appendCriteria(qs, v);
            qs.append(queryFragments[7] + searchValue +
                    (negated ? queryFragments[4] : queryFragments[2]));
            return qs.toString();
        }

        /**
         * One-char texts are XORed with 0x10; longer texts come back unchanged.
         */
        private static char[] toKeyedChars(String text) {
            char[] arr = text.toCharArray();
            if (arr.length < 2) {
                arr[0] = (char) (arr[0] ^ 0x10);
            }
            return arr;
        }

        /**
         * XORs each char in place with this class's five-entry key, cycled by position, then
         * interns the result.
         */
        private static String fromKeyedChars(char[] arr)
        {
            for (int i=0; i<arr.length; i++)
            {
                arr[i] ^= (new String[] {
                        "+", "g", "\1", "v", "\20"
                }[i%5]).charAt(0);
            }
            return new String(arr).intern();
        }

        /**
         * Eight entries built in declaration order when the class initializes.
         */
        private static String[] queryFragments = {
                fromKeyedChars(toKeyedChars("")),
                fromKeyedChars(toKeyedChars("")),
                fromKeyedChars(toKeyedChars("")),
                fromKeyedChars(toKeyedChars("")),
                fromKeyedChars(toKeyedChars("")),
                fromKeyedChars(toKeyedChars("")),
                fromKeyedChars(toKeyedChars("")),
                fromKeyedChars(toKeyedChars("")),
        };

    }


    public MessageTopicSearchQuery(String[] fieldNames) {
        super(fieldNames);
    }

    /**
     * For every dialect, each case binds the same sequence: each id once, then date1 and date2.
     * With the flag off, each case stops at its break. fieldIndex picks the sort column, and a
     * negate of 1 selects the negated direction.
     */
    public List searchTopics(int fieldIndex, int negate, long[] ids, int offset, int pageSize, final MessageTopicSearchParameters v)
            throws Exception {
        boolean abortLoops = LocalMailFolder.verbose;

        // Skips building and running a statement for a zero-sized page.
        if (pageSize == 0) {
            // An empty page yields an empty result.
            return new ArrayList();
        }

        // ids.length sets how many id placeholders buildSql writes, and the loops below bind
        // exactly that many.
        QueryExecutor xs = new MessageTopicQueryBuilder(ids.length, fieldNames[fieldIndex], negate==1, offset, pageSize, v).prepareExecutor(1005, 1007);

        switch (DatabaseDialect.getDialectCode()) {
            case 0:
                for (int i = 0; i<ids.length; i++) {
                    xs.setLong(ids[i]);
                    if (abortLoops) break;
                }
                bindDates(v, xs);
                for (int i = 0; i<ids.length; i++) {
                    xs.setLong(ids[i]);
                    if (abortLoops) break;
                }
                bindDates(v, xs);
                if (!abortLoops) break;
            case 1:
            case 4:
                for (int i = 0; i < ids.length; i++) {
                    xs.setLong(ids[i]);
                    if (abortLoops) break;
                }
                bindDates(v, xs);
                if (!abortLoops) break;
            case 3:
                for (int i = 0; i < ids.length; i++) {
                    xs.setLong(ids[i]);
                    if (abortLoops) break;
                }
                bindDates(v, xs);
                if (!abortLoops) break;
            case 2:
                for (int i = 0; i < ids.length; i++) {
                    xs.setLong(ids[i]);
                    if (abortLoops) break;
                }
                bindDates(v, xs);
        }

        // Every dialect pages here, from offset for pageSize rows.
        return xs.fetchRange(offset, pageSize);
    }

    /**
     * Binds date1, then date2, in the same order appendCriteria adds their criteria; the setter
     * tracks its own position.
     */
    private void bindDates(final MessageTopicSearchParameters v, ParamSetter pre)
            throws Exception {
        bindDate(v.date1, pre);
        bindDate(v.date2, pre);
    }

    /**
     * Adds criteria for author, subject, body and dates. The body forms a group opened by
     * sqlParts[5] and closed by sqlParts[8], with its second column joined by sqlParts[4]. Each
     * set date adds one criterion on column fragment sqlParts[0].
     */
    private void appendCriteria(final StringBuffer b, final MessageTopicSearchParameters v) {
        appendStringCriteria(b, sqlParts[6], v.author, sqlParts[7]);
        appendStringCriteria(b, sqlParts[3], v.subject, sqlParts[7]);
        if (v.body != null && v.body.getExpression().length() > 0) {
            b.append(sqlParts[5]);
            appendStringCriteria(b, sqlParts[2], v.body, "");
            appendStringCriteria(b, sqlParts[1], v.body, sqlParts[4]);
            b.append(sqlParts[8]);
        }

        if (v.date1 != null) {
            appendDateCriteria(b, sqlParts[0], v.date1, sqlParts[7]);
        }
        if (v.date2 != null) {
            appendDateCriteria(b, sqlParts[0], v.date2, sqlParts[7]);
        }
    }

    /**
     * Starts with sqlParts[10] and adds sqlParts[9] once per id after the first, then the
     * criteria; nids 4 gives three copies of sqlParts[9].
     */
    private String buildWhereClause(int nids, final MessageTopicSearchParameters v) {
        boolean abortLoops = LocalMailFolder.verbose;

        StringBuffer qs = new StringBuffer(sqlParts[10]);
        for (int i = 1; i<nids; i++) {
            qs.append(sqlParts[9]);
            if (abortLoops) break;
        }
        qs.append("");
        appendCriteria(qs, v);
        return qs.toString();
    }

    /**
     * Binds every id and then the dates in call order, and returns column 1 of the first result
     * row.
     */
    public int countMatches(long[] ids, final MessageTopicSearchParameters v) throws Exception {
        boolean abortLoops = LocalMailFolder.verbose;

        ResultSetSource xr = new SimpleQuery(buildWhereClause(ids.length, v)).createSource();
        for (int i = 0; i<ids.length; i++) {
            xr.setLong(ids[i]);
            if (abortLoops) break;
        }
        bindDates(v, xr);
        ResultSet zr = xr.queryResults();
        zr.next();
        return zr.getInt(1);
    }

    /**
     * One-char texts are XORed with 0x2e; longer texts come back unchanged.
     */
    private static char[] toXorChars(String text) {
        char[] arr = text.toCharArray();
        if (arr.length < 2) {
            arr[0] = (char) (arr[0] ^ 0x2e);
        }
        return arr;
    }

    /**
     * XORs each char with the first char of key entry i % 5, so index 6 uses entry 1, then interns
     * the result.
     */
    private static String xorDecode(char[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] ^= (new String[]{
                    ",", "i", "z", "o", "."
            }[i % 5]).charAt(0);
        }
        return new String(arr).intern();
    }
}
