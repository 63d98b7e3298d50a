package com.welrelor.core.db;

import com.welrelor.db.query.ResultSetSource;

/**
 * A prepared query (the name of the older callers).
 */
public interface QueryStatement extends ResultSetSource
{
}
