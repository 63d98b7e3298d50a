/*
 * Paged row statement with fixed SQL that builds each result entity by reflection from the given
 * class, which must be an EntityRecord with an accessible no-argument constructor.
 */
package com.welrelor.freedom.sql;

import com.welrelor.data.EntityRecord;

public class TypedPagedStatement extends PagedStatementBase {
    private String sql;
    private Class resultType;

    public TypedPagedStatement(String sqlText, Class resultClass) {
        sql = sqlText;
        resultType = resultClass;
    }

    @Override
    protected String buildSql() throws Exception {
        return sql;
    }

    @Override
    protected EntityRecord createEntity() throws Exception {
        return (EntityRecord) resultType.newInstance();
    }
}
