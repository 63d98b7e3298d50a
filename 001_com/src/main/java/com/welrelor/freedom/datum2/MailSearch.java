package com.welrelor.freedom.datum2;

import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.model.ObjectGroup;
import com.welrelor.freedom.model.StatusCode;
import com.welrelor.freedom.model.TypedId;
import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.RecordLoader;
import com.welrelor.persistency.query.ParamSetter;
import com.welrelor.persistency.query.Query;
import com.welrelor.persistency.query.ResultSetQuery;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the messages of a set of mail folders. The criteria are an ObjectGroup: first to
 * fourth match the sender, the recipients, the subject and the text (null skips one), with the
 * StatusCode's level as match type: 0 contains, 1 starts with, 2 ends with, 3 equals, 4 does not
 * contain, all ignoring case. Fifth and sixth compare the message date with the TypedId's id
 * (milliseconds): type 0 before, 1 after, 2 on or before, 3 on or after, 4 at.
 */
public class MailSearch {
    private static final String[] TEXT_COLUMNS = { "M.ffrom", "M.fto", "M.fsubject", "B.body" };

    private static final String[] DATE_OPERATORS = { "<", ">", "<=", ">=", "=" };

    /** The sort columns, by the index that findPage is given. */
    private final String[] columns;

    public MailSearch(String[] columns) {
        this.columns = columns;
    }

    public int countByIds(long[] folderIds, ObjectGroup require) throws Exception {
        List params = new ArrayList();
        String sql = "SELECT COUNT(*) " + fromWhere(folderIds, require, params);
        ResultSetQuery query = new SqlUpdate(sql).prepare();
        bind(query, folderIds, params);

        ResultSet rs = query.executeQuery();
        int count = rs.next() ? rs.getInt(1) : 0;
        rs.close();
        return count;
    }

    /**
     * Returns up to len messages from position start, ordered by columns[col], descending when
     * direction is 1.
     */
    public List findPage(int col, int direction, long[] folderIds, int start, int len,
        ObjectGroup require) throws Exception {
        List params = new ArrayList();
        String sql = "SELECT D.* " + fromWhere(folderIds, require, params) + " ORDER BY M." +
            columns[col] + ((direction == 1) ? " DESC" : " ASC");
        Query query = new Select(sql).createQuery();
        bind(query, folderIds, params);
        return query.list(start, len);
    }

    private String fromWhere(long[] folderIds, ObjectGroup require, List params) {
        StringBuffer sql = new StringBuffer(
            "FROM DATUM AS D INNER JOIN MAILDATUM AS M ON D.ID=M.ID");

        if ((require != null) && (require.fourth != null)) {
            sql.append(" LEFT OUTER JOIN MAIL_DATUM_BODY AS B ON M.ID=B.ID");
        }

        sql.append(" WHERE D.TYPE=7 AND (");

        for (int i = 0; i < folderIds.length; i++) {
            sql.append((i == 0) ? "D.IDparent=?" : " OR D.IDparent=?");
        }

        // No folder matches nothing.
        sql.append((folderIds.length == 0) ? "1=0)" : ")");

        if (require != null) {
            StatusCode[] texts = { require.first, require.second, require.third, require.fourth };

            for (int i = 0; i < texts.length; i++) {
                if (texts[i] != null) {
                    appendText(sql, TEXT_COLUMNS[i], texts[i], params);
                }
            }

            appendDate(sql, require.fifth, params);
            appendDate(sql, require.sixth, params);
        }

        return sql.toString();
    }

    private void appendText(StringBuffer sql, String column, StatusCode code, List params) {
        String text = code.getText().toLowerCase();

        switch (code.getLevel()) {
            case 1:
                sql.append(" AND LOWER(").append(column).append(") LIKE ?");
                params.add(text + "%");
                break;
            case 2:
                sql.append(" AND LOWER(").append(column).append(") LIKE ?");
                params.add("%" + text);
                break;
            case 3:
                sql.append(" AND LOWER(").append(column).append(")=?");
                params.add(text);
                break;
            case 4:
                sql.append(" AND (").append(column).append(" IS NULL OR LOWER(").append(column)
                   .append(") NOT LIKE ?)");
                params.add("%" + text + "%");
                break;
            default:
                sql.append(" AND LOWER(").append(column).append(") LIKE ?");
                params.add("%" + text + "%");
        }
    }

    private void appendDate(StringBuffer sql, TypedId date, List params) {
        if (date == null) {
            return;
        }

        int type = date.getType();
        String operator = DATE_OPERATORS[((type >= 0) && (type < DATE_OPERATORS.length)) ? type : 0];
        sql.append(" AND M.fdate").append(operator).append('?');
        params.add(new java.sql.Timestamp(date.getId()));
    }

    private void bind(ParamSetter query, long[] folderIds, List params) throws Exception {
        int pos = 1;

        for (int i = 0; i < folderIds.length; i++) {
            query.setLong(pos++, folderIds[i]);
        }

        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);

            if (value instanceof java.sql.Timestamp) {
                query.setTimestamp(pos++, ((java.sql.Timestamp) value).getTime());
            } else {
                query.setString(pos++, (String) value);
            }
        }
    }

    /** The page select, whose rows load as the datum types they hold. */
    private static class Select extends SqlBatchBase {
        private final String sql;

        Select(String sql) {
            this.sql = sql;
        }

        protected String createStatement() {
            return sql;
        }

        protected RecordLoader getLoader() throws Exception {
            return DatumFactory.getInstance();
        }
    }
}
