package com.welrelor.util.jdbc;

import java.sql.PreparedStatement;

/**
 * A PreparedStatement that hands every call to the statement it wraps; subclasses change
 * some of them. The wrapper of com.welrelor.util.db under the name and fields that the
 * 003 statement classes use.
 */
public class PreparedStatementWrapper extends com.welrelor.util.db.PreparedStatementWrapper {

    /** a flag that the statement classes read to leave their loops early */
    public static boolean toggle;

    /** the wrapped statement */
    protected PreparedStatement delegate;

    protected PreparedStatementWrapper(PreparedStatement statement) {
        super(statement);
        this.delegate = statement;
    }
}
