package com.welrelor.sql;

import java.sql.SQLException;

/**
 * <p>
 * Class which logically represents a re-usable update statement. The update can
 * be bound to a set of values and executed successively for each row.
 * </p>
 */
public interface UpdateBinding extends ParamBinder {
	int executeUpdate2() throws SQLException;
}
