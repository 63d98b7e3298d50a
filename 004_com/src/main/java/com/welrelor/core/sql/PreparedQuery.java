package com.welrelor.core.sql;

import com.welrelor.db.query.ResultSetSource;

/**
 * A prepared query (the name of the older callers).
 */
public interface PreparedQuery extends ResultSetSource
{
}
