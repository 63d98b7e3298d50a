package com.welrelor.core.sql;

import com.welrelor.db.query.RowCounter;

/**
 * A prepared update (the name of the older callers).
 */
public interface BoundStatement extends RowCounter
{
}
