/*
 * Builds and runs SQL that filters contacts by a ContactSearchParameters object, restricted to a
 * caller-supplied array of keys. countMatches runs the filter as a single count query, and
 * searchIds runs it through the paged ContactQuery and returns one slice of the result list. Both
 * paths share appendCriteria, which appends one condition or group of conditions per search field.
 * Both bind parameters in the same fixed order: first every key, then whichever of createdBefore,
 * createdAfter, lastChangedBefore and lastChangedAfter are non-null. This matches the order in
 * which appendCriteria appends its four date conditions.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.RecordLoader;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.freedom.sql.SqlStatement;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ContactSearch extends SearchClauseBuilder implements ContactFields {
    /**
     * Fifty SQL fragments, indexes 0 to 49, decoded when the class is initialised. They are
     * referenced only by position, so reordering entries changes the generated SQL.
     */
    private static String[] sqlParts = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    /**
     * Paged statement for searchIds: a prefix, one fragment repeated for each extra key, then a
     * dialect-specific suffix that embeds the criteria, the keyword column and a negation choice.
     */
    private class ContactQuery extends PagedStatementBase {
        int repeat;
        private int offset;
        private int limit;
        private ContactSearchParameters searchParams;
        private String keyword;
        private boolean negated;
        /**
         * Seven clause fragments, all used by buildSql below and picked by index.
         */
        private static String[] clauseParts = {decodeClause(toClauseChars("")), decodeClause(toClauseChars("")), decodeClause(toClauseChars("")),
                decodeClause(toClauseChars("")), decodeClause(toClauseChars("")),
                decodeClause(toClauseChars("")),
                decodeClause(toClauseChars(""))};

        /**
         * Here repeat is the number of keys, and keyword is a column string concatenated into the
         * SQL text rather than bound as a parameter.
         */
        ContactQuery(int repeat, String keyword, boolean negated, int offset, int limit, ContactSearchParameters searchParams) {
            this.limit = limit;
            this.offset = offset;
            this.repeat = repeat;
            this.negated = negated;
            this.searchParams = searchParams;
            this.keyword = keyword;
        }

        @Override
        protected RecordLoader getMapper() throws Exception {
            // Supplies the shared ObjectFactory instance as the RecordLoader that
            // PagedStatementBase asks for.
            return ObjectFactory.getInstance();
        }

        @Override
        protected String buildSql() {
            boolean loopGuard = MailFolder.loopGuard;
            StringBuffer criteriaBuffer = new StringBuffer();
            // Criteria come from the enclosing ContactSearch, so the date placeholders end up in
            // the same order that searchIds binds them.
            ContactSearch.this.appendCriteria(criteriaBuffer, this.searchParams);
            String criteriaSql = criteriaBuffer.toString();
            // Dialect code 3 differs from every other dialect only in the fragment placed before
            // the keyword (clauseParts[5] instead of clauseParts[4]).
            switch (DatabaseType.getDialectCode()) {
                case 3:
                    String prefix = clauseParts[6];
                    // negated picks clauseParts[3] and otherwise clauseParts[1] to close the
                    // suffix.
                    String suffix = clauseParts[2] + criteriaSql + clauseParts[5] + this.keyword + "" + (this.negated ? clauseParts[3] : clauseParts[1]);
                    StringBuffer result = new StringBuffer(prefix);
                    int i = 1;
                    // Appends repeat minus one copies, one for each key after the first. For
                    // repeat 3 that is two copies, and for repeat 0 or 1 it is none.
                    while (i < this.repeat) {
                        result.append(clauseParts[0]);
                        i++;
                        if (loopGuard) {
                            break;
                        }
                    }
                    result.append(suffix);
                    return result.toString();
                default:
                    String prefix2 = clauseParts[6];
                    String suffix2 = clauseParts[2] + criteriaSql + clauseParts[4] + this.keyword + (this.negated ? clauseParts[3] : clauseParts[1]);
                    StringBuffer result2 = new StringBuffer(prefix2);
                    int j = 1;
                    while (j < this.repeat) {
                        result2.append(clauseParts[0]);
                        j++;
                        if (loopGuard) {
                            break;
                        }
                    }
                    result2.append(suffix2);
                    return result2.toString();
            }
        }

        // Strings are stored XOR-masked and decoded once when the class loads.
        private static char[] toClauseChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                // A one-char string is XORed with 73 here and then with 89 in decodeClause, so its
                // net mask is 73^89 = 16.
                chars[0] = (char) (chars[0] ^ 73);
            }
            return chars;
        }

        /**
         * XORs each char in place with a mask chosen by position modulo 5 (89, 92, 67, 126, 73).
         * For example, position 7 gives remainder 2 and therefore mask 67. The result is interned,
         * so equal fragments share one String instance.
         */
        private static String decodeClause(char[] chars) {
            for (int position = 0; chars.length > position; position++) {
                char[] array = chars;
                int i = position;
                char value = array[i];
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 89;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    default:
                        mask = 73;
                        break;
                }
                array[i] = (char) (value ^ mask);
            }
            return new String(chars).intern();
        }
    }

    public ContactSearch(String[] aliases) {
        super(aliases);
    }

    /**
     * Returns an empty list for a limit of 0 without building or running any SQL. Otherwise it
     * builds a ContactQuery with one repeat per key, binds the parameters, and returns
     * listRange(offset, limit). Here clauseIndex selects the column from this.columns, and logicOp
     * equal to 1 selects the negated form.
     */
    public List searchIds(int clauseIndex, int logicOp, long[] keys, int offset, int limit, ContactSearchParameters searchParams) throws Exception {
        boolean loopGuard = MailFolder.loopGuard;
        if (limit == 0) {
            return new ArrayList();
        }
        ContactQuery query = new ContactQuery(keys.length, this.columns[clauseIndex], logicOp == 1, offset, limit, searchParams);
        // JDBC parameters are 1-based. With three keys the keys take indexes 1 to 3, createdBefore
        // takes 4 if set, and createdAfter takes 5, or 4 when createdBefore is null.
        int index = 1;
        ListQuery stmt = query.fetchPage(1005, 1007);
        int i = 0;
        while (i < keys.length) {
            long k = keys[i];
            stmt.setLong(index++, k);
            i++;
            if (loopGuard) {
                break;
            }
        }
        // The order of these four checks must match the appendDateCondition calls at the end of
        // appendCriteria, or timestamps bind to the wrong placeholders.
        if (searchParams.createdBefore != null) {
            stmt.setTimestamp(index++, searchParams.createdBefore.getTime());
        }
        if (searchParams.createdAfter != null) {
            stmt.setTimestamp(index++, searchParams.createdAfter.getTime());
        }
        if (searchParams.lastChangedBefore != null) {
            stmt.setTimestamp(index++, searchParams.lastChangedBefore.getTime());
        }
        if (searchParams.lastChangedAfter != null) {
            stmt.setTimestamp(index++, searchParams.lastChangedAfter.getTime());
        }
        List results = stmt.listRange(offset, limit);
        return results;
    }

    /**
     * Appends one condition for each search field. For each multi-column field (name with email,
     * name, email, phone, address), the group is wrapped in sqlParts[12] and sqlParts[10] and is
     * written only when the expression is non-null and non-empty.
     */
    private void appendCriteria(StringBuffer sql, ContactSearchParameters s) {
        if (!(s.firstMiddleLastEmail == null || s.firstMiddleLastEmail.getExpression().length() <= 0)) {
            sql.append(sqlParts[12]);
            // The first call in each group passes an empty fourth argument, and each later call
            // passes sqlParts[19].
            appendStringCondition(sql, sqlParts[17], s.firstMiddleLastEmail, "");
            appendStringCondition(sql, sqlParts[4], s.firstMiddleLastEmail, sqlParts[19]);
            appendStringCondition(sql, sqlParts[35], s.firstMiddleLastEmail, sqlParts[19]);
            appendStringCondition(sql, sqlParts[37], s.firstMiddleLastEmail, sqlParts[19]);
            appendStringCondition(sql, sqlParts[25], s.firstMiddleLastEmail, sqlParts[19]);
            sql.append(sqlParts[10]);
        }
        if (!(s.firstMiddleLast == null || s.firstMiddleLast.getExpression().length() <= 0)) {
            sql.append(sqlParts[12]);
            appendStringCondition(sql, sqlParts[17], s.firstMiddleLast, "");
            appendStringCondition(sql, sqlParts[4], s.firstMiddleLast, sqlParts[19]);
            appendStringCondition(sql, sqlParts[35], s.firstMiddleLast, sqlParts[19]);
            sql.append(sqlParts[10]);
        }
        // Single-column fields are passed to appendStringCondition without a null check here, each
        // with sqlParts[43] as the fourth argument.
        appendStringCondition(sql, sqlParts[18], s.company, sqlParts[43]);
        appendStringCondition(sql, sqlParts[41], s.notes, sqlParts[43]);
        if (!(s.email == null || s.email.getExpression().length() <= 0)) {
            sql.append(sqlParts[12]);
            appendStringCondition(sql, sqlParts[37], s.email, "");
            appendStringCondition(sql, sqlParts[25], s.email, sqlParts[19]);
            sql.append(sqlParts[10]);
        }
        if (!(s.phone == null || s.phone.getExpression().length() <= 0)) {
            sql.append(sqlParts[12]);
            appendStringCondition(sql, sqlParts[15], s.phone, "");
            appendStringCondition(sql, sqlParts[27], s.phone, sqlParts[19]);
            appendStringCondition(sql, sqlParts[6], s.phone, sqlParts[19]);
            appendStringCondition(sql, sqlParts[33], s.phone, sqlParts[19]);
            appendStringCondition(sql, sqlParts[20], s.phone, sqlParts[19]);
            appendStringCondition(sql, sqlParts[36], s.phone, sqlParts[19]);
            appendStringCondition(sql, sqlParts[5], s.phone, sqlParts[19]);
            sql.append(sqlParts[10]);
        }
        if (!(s.address == null || s.address.getExpression().length() <= 0)) {
            sql.append(sqlParts[12]);
            appendStringCondition(sql, sqlParts[3], s.address, "");
            appendStringCondition(sql, sqlParts[8], s.address, sqlParts[19]);
            appendStringCondition(sql, sqlParts[32], s.address, sqlParts[19]);
            appendStringCondition(sql, sqlParts[11], s.address, sqlParts[19]);
            appendStringCondition(sql, sqlParts[40], s.address, sqlParts[19]);
            appendStringCondition(sql, sqlParts[44], s.address, sqlParts[19]);
            appendStringCondition(sql, sqlParts[42], s.address, sqlParts[19]);
            // This one address column passes sqlParts[2] as its fourth argument instead of
            // sqlParts[19].
            appendStringCondition(sql, sqlParts[31], s.address, sqlParts[2]);
            appendStringCondition(sql, sqlParts[39], s.address, sqlParts[19]);
            appendStringCondition(sql, sqlParts[7], s.address, sqlParts[19]);
            appendStringCondition(sql, sqlParts[14], s.address, sqlParts[19]);
            appendStringCondition(sql, sqlParts[30], s.address, sqlParts[19]);
            appendStringCondition(sql, sqlParts[34], s.address, sqlParts[19]);
            appendStringCondition(sql, sqlParts[49], s.address, sqlParts[19]);
            sql.append(sqlParts[10]);
        }
        appendStringCondition(sql, sqlParts[29], s.department, sqlParts[43]);
        appendStringCondition(sql, sqlParts[46], s.custom1, sqlParts[43]);
        appendStringCondition(sql, sqlParts[21], s.custom2, sqlParts[43]);
        appendStringCondition(sql, sqlParts[26], s.custom3, sqlParts[43]);
        appendStringCondition(sql, sqlParts[24], s.custom4, sqlParts[43]);
        appendStringCondition(sql, sqlParts[9], s.office, sqlParts[43]);
        appendStringCondition(sql, sqlParts[23], s.manager, sqlParts[43]);
        appendStringCondition(sql, sqlParts[47], s.assistant, sqlParts[43]);
        appendStringCondition(sql, sqlParts[38], s.spouse, sqlParts[43]);
        appendStringCondition(sql, sqlParts[13], s.nickname, sqlParts[43]);
        appendStringCondition(sql, sqlParts[16], s.profession, sqlParts[43]);
        appendStringCondition(sql, sqlParts[22], s.birthDay, sqlParts[43]);
        appendStringCondition(sql, sqlParts[28], s.anniversary, sqlParts[43]);
        // The before and after variants share the same column fragment (sqlParts[45] for created,
        // sqlParts[48] for last changed). Their order here fixes the binding order in countMatches
        // and searchIds.
        appendDateCondition(sql, sqlParts[45], s.createdBefore, sqlParts[43]);
        appendDateCondition(sql, sqlParts[45], s.createdAfter, sqlParts[43]);
        appendDateCondition(sql, sqlParts[48], s.lastChangedBefore, sqlParts[43]);
        appendDateCondition(sql, sqlParts[48], s.lastChangedAfter, sqlParts[43]);
    }

    /**
     * Count-query counterpart of ContactQuery.buildSql. It starts with sqlParts[1], adds
     * sqlParts[0] once for each key after the first (two extra for three keys), then appends the
     * shared criteria.
     */
    private String buildSql(int repeat, ContactSearchParameters s) {
        boolean loopGuard = MailFolder.loopGuard;
        StringBuffer sql = new StringBuffer(sqlParts[1]);
        int i = 1;
        while (i < repeat) {
            sql.append(sqlParts[0]);
            i++;
            if (loopGuard) {
                break;
            }
        }
        sql.append("");
        appendCriteria(sql, s);
        return sql.toString();
    }

    /**
     * Prepares the count SQL and binds keys then dates in the same order as searchIds. It advances
     * to the first row and returns column 1 as the number of matches.
     */
    public int countMatches(long[] keys, ContactSearchParameters s) throws Exception {
        boolean loopGuard = MailFolder.loopGuard;
        SqlStatement stmt = new SqlStatement(buildSql(keys.length, s));
        ResultSetQuery pstmt = stmt.prepare();
        int i = 0;
        int index2 = 1;
        while (i < keys.length) {
            pstmt.setLong(index2++, keys[i]);
            i++;
            if (loopGuard) {
                break;
            }
        }
        // index3 continues where the key loop stopped. For two keys and only lastChangedAfter set,
        // that timestamp binds at index 3.
        int index3 = index2;
        if (s.createdBefore != null) {
            pstmt.setTimestamp(index3, s.createdBefore.getTime());
            index3++;
        }
        if (s.createdAfter != null) {
            pstmt.setTimestamp(index3, s.createdAfter.getTime());
            index3++;
        }
        if (s.lastChangedBefore != null) {
            pstmt.setTimestamp(index3, s.lastChangedBefore.getTime());
            index3++;
        }
        if (s.lastChangedAfter != null) {
            pstmt.setTimestamp(index3, s.lastChangedAfter.getTime());
            index3++;
        }
        ResultSet resultSet = pstmt.executeQuery2();
        resultSet.next();
        return resultSet.getInt(1);
    }

    // Strings are stored XOR-masked and decoded once when the class loads.
    private static char[] toChars(String s) {
        // A one-char string is XORed with 53 here and then with 82 in decode, so its net mask is
        // 53^82 = 103.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 53);
        }
        return chars;
    }

    /**
     * Same in-place scheme as decodeClause, but with the outer mask cycle 82, 41, 41, 81, 53. For
     * example, position 8 gives remainder 3 and therefore mask 81. The decoded strings are
     * interned.
     */
    private static String decode(char[] chars) {
        for (int position = 0; chars.length > position; position++) {
            char[] array = chars;
            int i = position;
            char value = array[i];
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 81;
                    break;
                default:
                    mask = 53;
                    break;
            }
            array[i] = (char) (value ^ mask);
        }
        return new String(chars).intern();
    }
}
