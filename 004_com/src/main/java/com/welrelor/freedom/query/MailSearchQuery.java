/*
 * Runs paged mail searches and match counts over a list of record ids, assembling SQL from fixed
 * fragment tables plus per-field criteria taken from MailSearchParameters. searchMail builds a
 * MailQueryBuilder, whose getQuery picks a statement shape by DatabaseDialect code. It then binds
 * the ids and dates in the order that shape places its placeholders, and returns a range or all
 * rows. countMatches builds a shorter clause through buildWhereClause, binds ids then dates, and
 * reads one integer. Both paths share appendCriteria, whose date criteria follow the same
 * date1-then-date2 order that bindDateParams binds.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.RecordRegistry;
import com.welrelor.db.query.ParamSetter;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.freedom.attachments.QueryStats;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.common.MailSearchParameters;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class MailSearchQuery extends SearchQueryBase {
    /**
     * Fragment table read by fixed index in appendCriteria and buildWhereClause, so moving an
     * entry changes the SQL produced at every use of that index.
     */
    private static String sqlParts[];

    static {
        // Fourteen slots, one for each index from 0 to 13 read elsewhere in the class.
        String t[] = new String[14];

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
        t[11] = xorDecode(toXorChars(""));
        t[12] = xorDecode(toXorChars(""));
        t[13] = xorDecode(toXorChars(""));

        // The field is assigned only after every slot is filled, so readers never see a partly
        // built table.
        sqlParts = t;
    }

    /**
     * The names are stored by SearchQueryBase, and searchMail picks the sort column from them by
     * fieldIndex.
     */
    public MailSearchQuery(String[] fieldNames) {
        super(fieldNames);
    }

    /**
     * The result is the rows of one page for the given ids. fieldIndex picks the column handed to
     * the builder as searchValue, and a negate of exactly 1 selects the negated fragment after it.
     * For ids {7, 9} under dialect 1, 7 binds at position 1 and 9 at position 2. Dates follow from
     * position 3 onward, then pageSize and offset.
     */
    public List searchMail(int fieldIndex, int negate, long[] ids, int offset, int pageSize, final MailSearchParameters v)
            throws Exception {
        boolean abortLoops = LocalMailFolder.verbose;

        // Returning here skips building and running any statement for a zero-sized page.
        if (pageSize == 0) {
            // An empty page yields an empty result.
            return new ArrayList();
        }

        // ids.length becomes placeholderCount, so each binding loop below must bind one long per
        // id to match the placeholders the builder emits.
        QueryExecutor xs = new MailQueryBuilder(ids.length, fieldNames[fieldIndex], negate == 1, offset, pageSize, v).createExecutor();

        // Next 1-based parameter position; each bind uses it and advances it, and bindDateParams
        // returns the advanced value.
        int parontx = 1;
        QueryStats.record(14);

        // Each case binds in the order its statement from getQuery places placeholders; with the
        // flag off, each case ends at its break.
        switch (DatabaseDialect.getDialectCode()) {
            // The dialect 0 statement holds the id list and criteria twice, so ids and dates are
            // bound twice; page size and offset are literal text there and bind nothing.
            case 0:
                for (int i = 0; i < ids.length; i++) {
                    xs.setLong(parontx++, ids[i]);
                    if (abortLoops) break;
                }
                parontx = bindDateParams(v, xs, parontx);
                for (int i = 0; i < ids.length; i++) {
                    xs.setLong(parontx++, ids[i]);
                    if (abortLoops) break;
                }
                parontx = bindDateParams(v, xs, parontx);
                if (!abortLoops) break;
            // Dialects 1 and 4 bind ids and dates, then pageSize before offset, since those two
            // follow the criteria in that statement.
            case 1:
            case 4:
                for (int i = 0; i < ids.length; i++) {
                    xs.setLong(parontx++, ids[i]);
                    if (abortLoops) break;
                }
                parontx = bindDateParams(v, xs, parontx);
                xs.setInt(parontx++, pageSize);
                xs.setInt(parontx++, offset);

                if (!abortLoops) break;
            // Binds only ids and dates, with no paging values.
            case 2:
                for (int i = 0; i < ids.length; i++) {
                    xs.setLong(parontx++, ids[i]);
                    if (abortLoops) break;
                }

                parontx = bindDateParams(v, xs, parontx);
                if (!abortLoops) break;
            // Dialect 3 binds offset and pageSize first, ahead of the ids and dates; the final
            // date position is not needed afterward.
            case 3:
                xs.setInt(parontx++, offset);
                xs.setInt(parontx++, pageSize);
                for (int i = 0; i < ids.length; i++) {
                    xs.setLong(parontx++, ids[i]);
                    if (abortLoops) break;
                }
                bindDateParams(v, xs, parontx);
        }

        // Only dialect 3 lets the executor cut out the page; dialects 0, 1 and 4 already carry
        // page size and offset in the statement, so every returned row is kept.
        if (DatabaseDialect.getDialectCode() == 3) {
            return xs.fetchRange(offset, pageSize);
        } else {
            return xs.fetchAll();
        }
    }

    /**
     * Binds date1, then date2, through bindDateAt, each call returning the next free position;
     * this matches the order appendCriteria adds the date criteria.
     */
    private int bindDateParams(final MailSearchParameters v, ParamSetter pre, int parontx)
            throws Exception {
        parontx = bindDateAt(v.date1, pre, parontx);
        parontx = bindDateAt(v.date2, pre, parontx);
        return parontx;
    }

    /**
     * Appends criteria for sender, recipients, subject, body and dates in that order. Recipients
     * and body each form a group opened by sqlParts[5] and closed by sqlParts[8]. Inside a group,
     * the first column takes an empty joiner and the rest are joined by sqlParts[10].
     */
    private void appendCriteria(final StringBuffer b, final MailSearchParameters v) {
        appendStringCriteria(b, sqlParts[13], v.from, sqlParts[9]);
        // The group opens only for a non-null recipient expression with text, so an empty group is
        // never written.
        if (v.toCcBcc != null && v.toCcBcc.getExpression().length() > 0) {
            b.append(sqlParts[5]);
            appendStringCriteria(b, sqlParts[3], v.toCcBcc, "");
            appendStringCriteria(b, sqlParts[4], v.toCcBcc, sqlParts[10]);
            appendStringCriteria(b, sqlParts[6], v.toCcBcc, sqlParts[10]);
            b.append(sqlParts[8]);
        }

        appendStringCriteria(b, sqlParts[11], v.subject, sqlParts[9]);
        if (v.body != null && v.body.getExpression().length() > 0) {
            b.append(sqlParts[5]);
            appendStringCriteria(b, sqlParts[12], v.body, "");
            appendStringCriteria(b, sqlParts[7], v.body, sqlParts[10]);
            b.append(sqlParts[8]);
        }

        // Each date adds a criterion only when set, and both use the same column fragment
        // sqlParts[2].
        if (v.date1 != null) {
            appendDateCriteria(b, sqlParts[2], v.date1, sqlParts[9]);
        }

        if (v.date2 != null) {
            appendDateCriteria(b, sqlParts[2], v.date2, sqlParts[9]);
        }
    }

    /**
     * Starts with sqlParts[1] and adds sqlParts[0] once per id after the first. nids 3 gives
     * sqlParts[1] plus two copies of sqlParts[0], and nids 0 or 1 gives sqlParts[1] alone. The
     * criteria come last.
     */
    private String buildWhereClause(int nids, final MailSearchParameters v) {
        boolean abortLoops = LocalMailFolder.verbose;

        StringBuffer b = new StringBuffer(sqlParts[1]);
        for (int i = 1; i < nids; i++) {
            b.append(sqlParts[0]);
            if (abortLoops) break;
        }
        b.append("");
        appendCriteria(b, v);
        return b.toString();
    }

    /**
     * Binds the ids from position 1, then the dates, and returns the integer in column 1 of the
     * first result row.
     */
    public int countMatches(long[] ids, final MailSearchParameters v)
            throws Exception {
        boolean abortLoops = LocalMailFolder.verbose;

        ResultSetSource xr = new SimpleQuery(buildWhereClause(ids.length, v)).createSource();
        int parontx = 1;
        for (int i = 0; i < ids.length; i++) {
            xr.setLong(parontx++, ids[i]);
            if (abortLoops) break;
        }
        bindDateParams(v, xr, parontx);
        ResultSet zr = xr.queryResults();
        zr.next();
        return zr.getInt(1);
    }

    /**
     * Returns the chars of text; a one-char text has that char XORed with 0x69, and longer texts
     * come back unchanged.
     */
    private static char[] toXorChars(String text) {
        char[] arr = text.toCharArray();
        if (arr.length < 2) {
            arr[0] = (char) (arr[0] ^ 0x69);
        }
        return arr;
    }

    /**
     * XORs each char in place with the first char of a five-entry key, cycled by position: index 7
     * uses entry 2. The result is interned.
     */
    private static String xorDecode(char[] arr)
    {
        for (int i=0; i<arr.length; i++)
        {
            arr[i] ^= (new String[] {
                "L", "~", "=", "S", "i"
            }[i%5]).charAt(0);
        }
        return new String(arr).intern();
    }

    // Builds the dialect-specific statement for a paged mail search.
    private class MailQueryBuilder extends RangeQueryBase {
        /**
         * Column name from fieldNames, written straight into the statement text rather than bound.
         */
        private String searchValue;
        /**
         * Number of ids; placeholder fragments are appended placeholderCount minus one times after
         * the leading fragment.
         */
        int placeholderCount;
        /**
         * Chooses queryFragments[1] when true and queryFragments[10] when false, right after each
         * searchValue.
         */
        private boolean negated;
        private MailSearchParameters v;
        private int pageSize;
        private int offset;

        /**
         * The index argument is kept as offset.
         */
        MailQueryBuilder(int placeholderCount,
                         String s,
                         boolean negated,
                         int index,
                         int pageSize,
                         final MailSearchParameters searchParameters)
        {
            super();

            this.pageSize = pageSize;
            this.offset = index;
            this.placeholderCount = placeholderCount;
            this.negated = negated;
            this.v = searchParameters;
            this.searchValue = s;
        }

        /**
         * The registry comes from RequestFactory.getInstance() rather than a new instance per
         * query.
         */
        protected RecordRegistry newSession() throws Exception {
            return RequestFactory.getInstance();
        }

        /**
         * Builds the criteria text once and splices the same text into every segment that needs
         * it, which is why binding repeats dates once per copy.
         */
        protected String getQuery()
        {
            boolean abortLoops = LocalMailFolder.verbose;

            StringBuffer sb = new StringBuffer();
            appendCriteria(sb, v);
            String criteriaClause = sb.toString();

            switch (DatabaseDialect.getDialectCode())
            {
                // Here pageSize and offset go into the text as numbers. The id list appears twice,
                // extended with queryFragments[2] the first time and queryFragments[0] the second.
                // Each list is followed by the criteria, and searchValue appears twice, each time
                // with its direction fragment.
                case 0: {
                    String pre = queryFragments[7] + pageSize + queryFragments[14] + queryFragments[12] +
                            queryFragments[8];
                    String mid = queryFragments[3] + criteriaClause + queryFragments[18] + offset +
                            queryFragments[15] + queryFragments[12] + queryFragments[5];
                    String post = queryFragments[3] + criteriaClause + queryFragments[20] + searchValue +
                            (negated ? queryFragments[1] : queryFragments[10]) + queryFragments[11] + searchValue +
                            (negated ? queryFragments[1] : queryFragments[10]);

                    StringBuffer qs = new StringBuffer(pre);
                    for (int i=1; i<placeholderCount; i++)
                    {
                        qs.append(queryFragments[2]);
                        if (abortLoops) break;
                    }
                    qs.append(mid);
                    for (int i=1; i<placeholderCount; i++)
                    {
                        qs.append(queryFragments[0]);
                        if (abortLoops) break;
                    }
                    qs.append(post);
                    return qs.toString();
                }

                // Dialects 1 and 4 share one shape: the leading fragment with the id list, the
                // criteria, then searchValue with direction and a closing fragment.
                case 1:
                case 4: {
                    String pre = queryFragments[9];
                    String post = queryFragments[3] + criteriaClause + queryFragments[17] + searchValue +
                            (negated ? queryFragments[1] : queryFragments[10]) + queryFragments[6];

                    StringBuffer qs = new StringBuffer(pre);
                    for (int i=1; i<placeholderCount; i++)
                    {
                        qs.append(queryFragments[2]);
                        if (abortLoops) break;
                    }
                    qs.append(post);
                    return qs.toString();
                }

                // When searchValue equals queryFragments[21], queryFragments[4] is used before it.
                // Otherwise queryFragments[19] is used; with the flag set, both are appended.
                case 3: {
                    String pre = queryFragments[9];
                    String post = queryFragments[3] + criteriaClause + queryFragments[16];
                    boolean matches = searchValue.equals(queryFragments[21]);
                    if (matches) {
                        post = post + queryFragments[4] + searchValue +
                                (negated ? queryFragments[1] : queryFragments[10]);
                    }
                    if (!matches || abortLoops) {
                        post = post + queryFragments[19] + searchValue + "" +
                                (negated ? queryFragments[1] : queryFragments[10]);
                    }

                    StringBuffer qs = new StringBuffer(pre);
                    for (int i=1; i<placeholderCount; i++)
                    {
                        qs.append(queryFragments[2]);
                        if (abortLoops) break;
                    }
                    qs.append(post);
                    return qs.toString();
                }

                // Any code without a case here throws RuntimeException, with the code in its
                // message.
                default:
                    throw new RuntimeException(
                            queryFragments[13] +
                                    DatabaseDialect.getDialectCode()
                    );
            }
        }

        /**
         * Same single-char rule as the outer class, but with 0x12.
         */
        private static char[] toKeyedChars(String text) {
            char[] arr = text.toCharArray();
            if (arr.length < 2) {
                arr[0] = (char) (arr[0] ^ 0x12);
            }
            return arr;
        }

        /**
         * Same cycling XOR as the outer class, with this class's own five-entry key.
         */
        private static String fromKeyedChars(char[] arr)
        {
            for (int i=0; i<arr.length; i++)
            {
                arr[i] ^= (new String[] {
                    "[", "W", "\35", "t", "\22"
                }[i%5]).charAt(0);
            }
            return new String(arr).intern();
        }

        /**
         * Twenty-two fragments read by index in getQuery.
         */
        private static String[] queryFragments;

        static {
            String t[] = new String[22];

            t[0] = fromKeyedChars(toKeyedChars(""));
            t[1] = fromKeyedChars(toKeyedChars(""));
            t[2] = fromKeyedChars(toKeyedChars(""));
            t[3] = fromKeyedChars(toKeyedChars(""));
            t[4] = fromKeyedChars(toKeyedChars(""));
            t[5] = fromKeyedChars(toKeyedChars(""));
            t[6] = fromKeyedChars(toKeyedChars(""));
            t[7] = fromKeyedChars(toKeyedChars(""));
            t[8] = fromKeyedChars(toKeyedChars(""));
            t[9] = fromKeyedChars(toKeyedChars(""));
            t[10] = fromKeyedChars(toKeyedChars(""));
            t[11] = fromKeyedChars(toKeyedChars(""));
            t[12] = fromKeyedChars(toKeyedChars(""));
            t[13] = fromKeyedChars(toKeyedChars(""));
            t[14] = fromKeyedChars(toKeyedChars(""));
            t[15] = fromKeyedChars(toKeyedChars(""));
            t[16] = fromKeyedChars(toKeyedChars(""));
            t[17] = fromKeyedChars(toKeyedChars(""));
            t[18] = fromKeyedChars(toKeyedChars(""));
            t[19] = fromKeyedChars(toKeyedChars(""));
            t[20] = fromKeyedChars(toKeyedChars(""));
            t[21] = fromKeyedChars(toKeyedChars(""));

            queryFragments = t;
        }
    }
}
