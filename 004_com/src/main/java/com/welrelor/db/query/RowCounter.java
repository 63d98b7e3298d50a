package com.welrelor.db.query;

import java.sql.SQLException;

public interface RowCounter extends ParamSetter
{ 
	public int rowCount() throws SQLException;
}
