/*
 * Query statement whose SQL is the fixed text passed to the constructor.
 */
package com.welrelor.freedom.sql;

public class SqlStatement extends StatementBase {
    private String sql;

    public SqlStatement(String sqlText) {
        sql = sqlText;
    }

    @Override
    protected String buildSql() throws Exception {
        return sql;
    }
}
