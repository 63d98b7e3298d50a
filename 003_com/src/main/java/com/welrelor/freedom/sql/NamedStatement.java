/*
 * Update statement whose SQL is the fixed text given at construction.
 */
package com.welrelor.freedom.sql;

public class NamedStatement extends NamedStatementBase {
    private String sql;

    public NamedStatement(String sqlText) {
        sql = sqlText;
    }

    @Override
    protected String buildSql() throws Exception {
        return sql;
    }
}
